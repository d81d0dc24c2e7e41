/*
 * Stand-in for the native library tmllm (llama.cpp and the app's JNI glue), which no registry
 * serves: the JNI functions that LlamaEngine declares, by the contract its callers give. It is no
 * language model. This machine has no GPU, so nDevices names the CPU alone and a load that asks
 * for GPU layers fails. nLoad reads a GGUF file's header and its <arch>.block_count; nChat streams
 * the last message's words back as tokens; the benches time real work over the loaded file's
 * bytes. Built by build/android.sh with gcc, loaded through java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char lib_dir[1024];
static unsigned char *model;       /* the loaded file's bytes */
static long model_len;
static int layers;
static volatile int aborted;
static char *last_prompt;          /* the previous chat's text, for the cached-token count */
static volatile uint32_t work;     /* keeps the compiler from dropping the work of step() */

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

/* One token's worth of work: a pass over a window of the model's bytes. */
static uint32_t step(long i) {
    uint32_t h = 2166136261u;
    long n = model_len < 16384 ? model_len : 16384;
    long off = model_len > n ? (i * 4099) % (model_len - n) : 0;
    for (int r = 0; r < 8; r++)
        for (long k = 0; k < n; k++) h = (h ^ model[off + k]) * 16777619u;
    work = h;
    return h;
}

static int rd(FILE *f, void *p, size_t n) { return fread(p, 1, n, f) == n; }

/* Skips one GGUF value of type t; copies it into *num when it is an integer. */
static int value(FILE *f, uint32_t t, long long *num, char *str, size_t strn) {
    static const int size[] = {1, 1, 2, 2, 4, 4, 4, 1, 0, 0, 8, 8, 8};
    if (t == 8) {
        uint64_t n;
        if (!rd(f, &n, 8)) return 0;
        if (str && n < strn) { if (!rd(f, str, n)) return 0; str[n] = 0; return 1; }
        return fseek(f, (long) n, SEEK_CUR) == 0;
    }
    if (t == 9) {
        uint32_t et; uint64_t n;
        if (!rd(f, &et, 4) || !rd(f, &n, 8)) return 0;
        for (uint64_t i = 0; i < n; i++) if (!value(f, et, NULL, NULL, 0)) return 0;
        return 1;
    }
    if (t > 12) return 0;
    unsigned char b[8] = {0};
    if (!rd(f, b, size[t])) return 0;
    if (num) {
        switch (t) {
            case 0: *num = b[0]; break;
            case 1: *num = (int8_t) b[0]; break;
            case 2: *num = *(uint16_t *) b; break;
            case 3: *num = *(int16_t *) b; break;
            case 4: *num = *(uint32_t *) b; break;
            case 5: *num = *(int32_t *) b; break;
            case 10: *num = (long long) *(uint64_t *) b; break;
            case 11: *num = *(int64_t *) b; break;
            default: *num = -1;
        }
    }
    return 1;
}

/* The block count from a GGUF header; -1 when the file can't be read, -2 when it isn't GGUF. */
static int gguf_blocks(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    char magic[4], arch[128] = "", key[256];
    uint32_t version; uint64_t tensors, kvs;
    int blocks = -2;
    if (rd(f, magic, 4) && memcmp(magic, "GGUF", 4) == 0 && rd(f, &version, 4)
            && rd(f, &tensors, 8) && rd(f, &kvs, 8)) {
        long long count = -1;
        for (uint64_t i = 0; i < kvs; i++) {
            uint64_t kn; uint32_t t; long long num = -1;
            if (!rd(f, &kn, 8) || kn >= sizeof key || !rd(f, key, kn)) break;
            key[kn] = 0;
            if (!rd(f, &t, 4)) break;
            int is_arch = strcmp(key, "general.architecture") == 0;
            if (!value(f, t, &num, is_arch ? arch : NULL, sizeof arch)) break;
            size_t al = strlen(arch);
            if (al && strncmp(key, arch, al) == 0 && strcmp(key + al, ".block_count") == 0) count = num;
        }
        blocks = count > 0 ? (int) count : -2;
    }
    fclose(f);
    return blocks;
}

static void unload(void) { free(model); model = NULL; model_len = 0; layers = 0; }

JNIEXPORT void JNICALL Java_com_elrolix_app_LlamaEngine_nInit(JNIEnv *env, jclass c, jstring dir) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(lib_dir, sizeof lib_dir, "%s", d ? d : "");
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT jstring JNICALL Java_com_elrolix_app_LlamaEngine_nDevices(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "CPU");
}

/* 0 on success; 1 no such file, 2 not a GGUF model, 3 GPU layers asked on a machine without GPU. */
JNIEXPORT jint JNICALL Java_com_elrolix_app_LlamaEngine_nLoad(JNIEnv *env, jclass c, jstring path,
        jint ngl, jint nctx, jint threads, jint batch, jboolean flash) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int blocks = gguf_blocks(p);
    int rc = blocks == -1 ? 1 : blocks < 0 ? 2 : ngl > 0 ? 3 : 0;
    if (rc == 0) {
        unload();
        FILE *f = fopen(p, "rb");
        fseek(f, 0, SEEK_END);
        model_len = ftell(f);
        fseek(f, 0, SEEK_SET);
        model = malloc(model_len > 0 ? model_len : 1);
        if (fread(model, 1, model_len, f) != (size_t) model_len) rc = 1;
        fclose(f);
        layers = blocks;
        if (rc) unload();
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

JNIEXPORT void JNICALL Java_com_elrolix_app_LlamaEngine_nUnload(JNIEnv *env, jclass c) { unload(); }

JNIEXPORT jint JNICALL Java_com_elrolix_app_LlamaEngine_nLayers(JNIEnv *env, jclass c) { return layers; }

JNIEXPORT void JNICALL Java_com_elrolix_app_LlamaEngine_nAbort(JNIEnv *env, jclass c) { aborted = 1; }

static int words(const char *s) {
    int n = 0, in = 0;
    for (; *s; s++) { int w = *s != ' ' && *s != '\n' && *s != '\t'; if (w && !in) n++; in = w; }
    return n;
}

/* "prompt,cached,gen,promptMs,genMs,finish", finish stop, length, abort or error (no model). */
JNIEXPORT jstring JNICALL Java_com_elrolix_app_LlamaEngine_nChat(JNIEnv *env, jclass c,
        jobjectArray roles, jobjectArray contents, jboolean thinking, jint max_tokens, jfloat temp,
        jfloat top_p, jint top_k, jfloat min_p, jfloat repeat, jint seed, jobject sink) {
    char out[128];
    aborted = 0;
    if (!model) return (*env)->NewStringUTF(env, "0,0,0,0,0,error");
    jsize n = (*env)->GetArrayLength(env, contents);
    size_t cap = 1, len = 0;
    char *prompt = calloc(1, 1);
    for (jsize i = 0; i < n; i++) {
        jstring js = (*env)->GetObjectArrayElement(env, contents, i);
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        size_t sl = strlen(s);
        prompt = realloc(prompt, cap += sl + 1);
        memcpy(prompt + len, s, sl); len += sl; prompt[len++] = '\n'; prompt[len] = 0;
        (*env)->ReleaseStringUTFChars(env, js, s);
    }
    /* Tokens are words here; those that open like the previous chat's text count as cached. */
    int prompt_tokens = words(prompt), cached = 0;
    if (last_prompt) {
        size_t k = 0;
        while (prompt[k] && prompt[k] == last_prompt[k]) k++;
        char save = prompt[k]; prompt[k] = 0; cached = words(prompt); prompt[k] = save;
        if (cached > prompt_tokens) cached = prompt_tokens;
    }
    double t0 = now_ms();
    for (int i = cached; i < prompt_tokens; i++) step(i);
    double t1 = now_ms();
    jclass sc = (*env)->GetObjectClass(env, sink);
    jmethodID on = (*env)->GetMethodID(env, sc, "onToken", "(Ljava/lang/String;)V");
    jstring last = (*env)->GetObjectArrayElement(env, contents, n - 1);
    const char *reply = n > 0 ? (*env)->GetStringUTFChars(env, last, NULL) : "";
    const char *finish = "stop";
    int gen = 0;
    const char *w = reply;
    while (*w) {
        while (*w == ' ' || *w == '\n' || *w == '\t') w++;
        if (!*w) break;
        if (aborted) { finish = "abort"; break; }
        if (gen >= max_tokens) { finish = "length"; break; }
        const char *e = w;
        while (*e && *e != ' ' && *e != '\n' && *e != '\t') e++;
        char piece[512];
        snprintf(piece, sizeof piece, "%s%.*s", gen ? " " : "", (int) (e - w) > 500 ? 500 : (int) (e - w), w);
        step(prompt_tokens + gen);
        /* Paced like a small model on a phone's CPU, so a chat can be aborted midway. */
        struct timespec pace = {0, 10 * 1000 * 1000};
        nanosleep(&pace, NULL);
        jstring js = (*env)->NewStringUTF(env, piece);
        (*env)->CallVoidMethod(env, sink, on, js);
        (*env)->DeleteLocalRef(env, js);
        if ((*env)->ExceptionCheck(env)) { finish = "error"; break; }
        gen++;
        w = e;
    }
    double t2 = now_ms();
    if (n > 0) (*env)->ReleaseStringUTFChars(env, last, reply);
    free(last_prompt);
    last_prompt = prompt;
    snprintf(out, sizeof out, "%d,%d,%d,%.3f,%.3f,%s", prompt_tokens, cached, gen, t1 - t0, t2 - t1, finish);
    return (*env)->NewStringUTF(env, out);
}

/* Four numbers: prefill tokens, prefill ms, decode tokens, decode ms. */
JNIEXPORT jstring JNICALL Java_com_elrolix_app_LlamaEngine_nPromptBench(JNIEnv *env, jclass c,
        jstring text, jint n_prompt, jint n_gen) {
    char out[128];
    if (!model) return (*env)->NewStringUTF(env, "0,0,0,0");
    double t0 = now_ms();
    for (int i = 0; i < n_prompt; i++) step(i);
    double t1 = now_ms();
    for (int i = 0; i < n_gen; i++) step(n_prompt + i);
    double t2 = now_ms();
    snprintf(out, sizeof out, "%d,%.3f,%d,%.3f", n_prompt, t1 - t0, n_gen, t2 - t1);
    return (*env)->NewStringUTF(env, out);
}

/* Two numbers: prompt-processing and token-generation tokens per second, over reps runs. */
JNIEXPORT jstring JNICALL Java_com_elrolix_app_LlamaEngine_nBench(JNIEnv *env, jclass c,
        jint pp, jint tg, jint reps) {
    char out[128];
    if (!model) return (*env)->NewStringUTF(env, "0,0");
    double ppms = 0, tgms = 0;
    for (int r = 0; r < (reps > 0 ? reps : 1); r++) {
        double t0 = now_ms();
        for (int i = 0; i < pp; i++) step(i);
        double t1 = now_ms();
        for (int i = 0; i < tg; i++) step(pp + i);
        ppms += t1 - t0; tgms += now_ms() - t1;
    }
    int rr = reps > 0 ? reps : 1;
    snprintf(out, sizeof out, "%.3f,%.3f", ppms > 0 ? pp * rr * 1000.0 / ppms : 0.0,
        tgms > 0 ? tg * rr * 1000.0 / tgms : 0.0);
    return (*env)->NewStringUTF(env, out);
}
