/*
 * Receives messages from the page's main frame over a WebView message channel, decodes each into a
 * JSON header plus a byte payload, and routes it by its "op" field to model storage, the download
 * queue, ONNX Runtime, the LLM engines, page-run tasks and file saving. Heavy work runs on
 * dedicated executors: one single-threaded pool per ORT EP label, one for LLM work and a cached
 * pool for I/O, so each kind of work queues only behind its own kind. Every reply carries the
 * request id. Long operations stream progress or delta events under that id before the final ok or
 * error reply. Replies are always posted through the main looper, as binary frames when the
 * WebView supports ArrayBuffer messages, otherwise as JSON with a base64 payload.
 */
package com.elrolix.app

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.work.WorkManager
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JS↔native protocol: one WebMessageListener, a JSON header per
 * message and an optional binary payload.
 */
class NativeBridge(
    private val ctx: Context,
    private val onTheme: (String) -> Unit = {},
) : WebViewCompat.WebMessageListener {
    // Every reply is posted through this handler, so reply.postMessage runs on the main thread
    // whichever pool produced the result.
    private val main = Handler(Looper.getMainLooper())
    // ONNX Runtime work for the default EP, one job at a time.
    private val ortPool: ExecutorService = Executors.newSingleThreadExecutor()
    // One single-threaded pool per explicit EP label; null, empty and
    // "auto" use ortPool.
    private val ortPools = ConcurrentHashMap<String, ExecutorService>()
    // LLM load/chat/bench, one job at a time.
    private val llmPool: ExecutorService = Executors.newSingleThreadExecutor()
    // Downloads, file queries and saves, so they never queue behind
    // ORT or LLM work.
    private val ioPool: ExecutorService = Executors.newCachedThreadPool()

    // jobs.start job id -> the page's reply proxy and request id;
    // cancelling that task sends {event:'cancel'} back there.
    private val pageJobs =
        ConcurrentHashMap<String, Pair<JavaScriptReplyProxy, Int>>()

    /** ONNX Runtime engine, created on first use. */
    private val ort: OrtEngine by lazy { OrtEngine(ctx) }
    /** Whether this WebView supports ArrayBuffer messages; without it
     *  payloads travel base64-encoded in the JSON header. */
    val binary: Boolean

    /** The executor for work on a session with the given EP label. */
    private fun ortPoolFor(ep: String?): ExecutorService = when (ep) {
        // Null, empty and "auto" share ortPool. Any other label gets its own executor, created
        // once by getOrPut, so sessions on different EPs can run in parallel while runs on one EP
        // stay in order. Pools in ortPools are never shut down or removed here.
        null, "", "auto" -> ortPool
        else -> ortPools.getOrPut(ep) { Executors.newSingleThreadExecutor() }
    }

    init {
        // Fixed once at construction. Decoding in onPostMessage and encoding in send both read it,
        // so both directions use the same encoding for the bridge's lifetime.
        binary = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER)
    }

    /** The file spec a request names: an inline `model` with `parts` as
     * is, otherwise looked up in the file index by the inline or the
     * top-level `sha256`. */
    private fun specOf(h: JSONObject): JSONObject =
        h.optJSONObject("model")?.takeIf { it.has("parts") } ?: ModelIndex.spec(
            ctx,
            h.optJSONObject("model")?.optString("sha256").orEmpty().ifEmpty { h.getString("sha256") },
        )

    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri,
                               isMainFrame: Boolean, reply: JavaScriptReplyProxy) {
        // Messages from subframes are ignored without any reply.
        if (!isMainFrame) return
        // A malformed message (a frame too short to split, a non-JSON
        // header) is dropped, never thrown into the WebView's thread.
        val f = try {
            // An ArrayBuffer message is decoded as a binary frame only when binary is set.
            // Otherwise the string data is parsed as the JSON header. A null data string returns
            // without a reply.
            if (binary && message.type == WebMessageCompat.TYPE_ARRAY_BUFFER) Frame.decode(message.arrayBuffer)
            else message.data?.let {
                val h = JSONObject(it)
                // A non-empty "b64" field becomes the payload, and a missing or empty one gives an
                // empty array. For example, {"op":"echo","id":3} yields a Frame with a zero-length
                // payload.
                Frame(h, h.optString("b64").takeIf { s -> s.isNotEmpty() }?.let {
                    s -> Base64.decode(s, Base64.NO_WRAP) } ?: ByteArray(0)) } ?: return
        } catch (_: Exception) { return }
        // dispatch runs on the thread that delivered the message. Only ops wrapped in
        // dispatchGuard move off it; the others finish before the next message is handled.
        dispatch(f, reply)
    }

    // Callers may run on any pool. The actual postMessage is deferred to the main looper, so the
    // reply goes out after send has already returned.
    private fun send(reply: JavaScriptReplyProxy, h: JSONObject, payload: ByteArray = ByteArray(0)) {
        // The Frame is built before posting, so binary mode encodes the header and payload as they
        // are at this moment.
        val f = Frame(h, payload)
        main.post {
            if (binary) reply.postMessage(f.encode())
            else {
                // In text mode the payload is added to the caller's header object inside the
                // posted block. An empty payload adds no "b64" key, which matches the decoder's
                // treatment of a missing key as no payload.
                if (payload.isNotEmpty()) h.put("b64", Base64.encodeToString(payload, Base64.NO_WRAP))
                reply.postMessage(h.toString())
            }
        }
    }

    // Reads the op and common fields from the header, then answers through the reply proxy using
    // three local helpers that stamp the request id on every message.
    private fun dispatch(f: Frame, reply: JavaScriptReplyProxy) {
        val h = f.header
        // optInt yields 0 when the page sends no id, so such a request is answered under id 0.
        val id = h.optInt("id")
        // The final success reply: the given object plus id and ok:true, and an optional binary
        // payload.
        fun dispatchOk(obj: JSONObject = JSONObject(), pl: ByteArray = ByteArray(0)) =
            send(reply, obj.put("id", id).put("ok", true), pl)
        // Interim events carry the id but no ok flag. This lets the page tell progress and deltas
        // apart from the final reply.
        fun dispatchEvent(obj: JSONObject) = send(reply, obj.put("id", id))
        // Heavy ops run off the message thread; anything they throw is
        // answered to the caller as an error.
        fun dispatchGuard(pool: ExecutorService, block: () -> Unit) = pool.execute {
            // Catches Throwable, not just Exception, so every failure inside a guarded block
            // becomes an error reply. An exception with a null message is reported by its class
            // name, for example "NullPointerException".
            try { block() } catch (e: Throwable) {
                send(reply, JSONObject().put("id", id).put("error", e.message ?: e.javaClass.simpleName))
            }
        }
        // An empty "lang" becomes null, so downstream calls see it as absent rather than as an
        // empty language tag.
        val lang = h.optString("lang").ifEmpty { null }
        // Any message with a non-empty "mode" changes the global ModelParts mode before its op
        // runs, whatever the op is. store.plan later reads that mode.
        h.optString("mode").ifEmpty { null }?.let { ModelParts.mode = it }
        // The page's interface language, used for notification texts.
        lang?.let { PageDownloadNote.lang = it }
        // The page URL is only handed on to TaskService jobs and reports.
        val url = h.optString("url").ifEmpty { null }
        // An op not listed here falls through to the "unknown op" error reply.
        when (h.optString("op")) {
            // --- bridge plumbing ---------------------------------
            "probe" -> dispatchGuard(ioPool) {
                // Gathers total RAM and the low-RAM flag from ActivityManager for the probe reply.
                val am = ctx.getSystemService(ActivityManager::class.java)
                val mem = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
                // Initialised before nDevices is queried, as llm.load also does before loading.
                LlamaEngine.init(ctx)
                // "binary" tells the page which message encoding this bridge uses for its replies.
                dispatchOk(JSONObject()
                    .put("app", BuildConfig.VERSION_NAME)
                    .put("binary", binary)
                    .put("ort", ort.probe())
                    .put("llm", LlamaEngine.nDevices())
                    .put("ramBytes", mem.totalMem)
                    .put("lowRam", am.isLowRamDevice)
                    .put("cores", Runtime.getRuntime().availableProcessors()))
            }
            "echo" -> dispatchOk(JSONObject().put("bytes", f.payload.size), f.payload)
            "log" -> { Log.w(TAG, h.optString("msg").take(500)) ; dispatchOk() }

            // --- local model files (SHA filenames) ----------------
            "model.ensure" -> dispatchGuard(ioPool) {
                val spec = specOf(h)
                // Blocks this I/O thread until the file is present and verified, streaming
                // progress events meanwhile. The final reply reports the file's length in bytes.
                val file = ensureModel(lang, h, reply, id, spec)
                dispatchOk(JSONObject().put("bytes", file.length()))
            }
            // The part keys the file index lists for one file.
            "store.parts" -> dispatchGuard(ioPool) {
                // This key is not lowercased here, unlike in store.remove and store.plan.
                val sha = h.getString("sha256")
                val parts = ModelIndex.spec(ctx, sha).getJSONArray("parts")
                // The keys are returned in the order the index lists the parts.
                dispatchOk(JSONObject().put("keys", JSONArray((0 until parts.length())
                    .map { parts.getJSONObject(it).getString("key") })))
            }
            // Writes the payload to the public Downloads collection.
            "file.save" -> dispatchGuard(ioPool) {
                // A missing "mime" defaults to application/octet-stream. The request's binary
                // payload is written as the file content.
                val uri = saveDownload(h.getString("name"), h.optString("mime", "application/octet-stream"),
                    f.payload)
                dispatchOk(JSONObject().put("uri", uri))
            }

            // --- model library queries ---------------------------
            "routes" -> dispatchGuard(ioPool) { dispatchOk(
                JSONObject(ModelIndex.routes(ctx).toString())
                    .put("gguf", ModelIndex.gguf(ctx))
                    .put("store", true)
                    .put("hidden", JSONArray(ModelIndex.hidden(ctx).toList())),
            ) }
            // Saved LLM tuning and ORT placement records for this SoC.
            "hybrid.plans" -> dispatchGuard(ioPool) { dispatchOk(JSONObject()
                .put("soc", Build.SOC_MODEL)
                .put("llm", dumpPrefs("tm-tune"))
                .put("ort", dumpPrefs("tm-placement"))) }

            // --- model download queue (WorkManager) --------------
            "downloads.start" -> dispatchGuard(ioPool) {
                // Requires an inline "model" object. checkOptIn and the worker read its sha256 and
                // parts; getJSONObject throws when it is missing, which becomes an error reply.
                val spec = h.getJSONObject("model")
                // The licence and availability gate runs before anything is queued, so a refused
                // file never enters WorkManager.
                checkOptIn(h, spec)
                // Tapping Download is a user action, so ask for the
                // notification permission here, in the page's language.
                Notifs.askOnce(ctx, lang)
                // The label falls back from "name" to the spec's "file", and then to "model".
                val label = h.optString("name").ifEmpty { spec.optString("file", "model") }
                // Replies as soon as the work is enqueued. Progress is not streamed for this op;
                // the page reads it with downloads.list.
                DownloadWorker.enqueue(ctx, spec, label, lang)
                dispatchOk()
            }
            // A snapshot of the queued downloads and their progress.
            "downloads.list" -> dispatchGuard(ioPool) { dispatchOk(
                JSONObject().put("downloads", JSONArray(WorkManager.getInstance(ctx)
                    .getWorkInfosByTag("tm-download").get().map { wi -> JSONObject()
                        .put("state", wi.state.name)
                        .put("done", wi.progress.getLong("done", 0L))
                        .put("total", wi.progress.getLong("total", 0L))
                })),
            ) }
            "store.remove" -> dispatchGuard(ioPool) {
                // Lowercased so that uppercase hex from the page matches the lowercase store file
                // names.
                val sha = h.getString("sha256").lowercase(Locale.ROOT)
                // error() throws IllegalStateException, which the guard returns to the page as an
                // error reply.
                if (sha in ModelStore.busy) error("this model file is being written")
                // Deletes every file whose name starts with the sha: the finished file, its
                // ".part" and any marker. Only successful deletes are counted, and an unreadable
                // directory counts as 0.
                val removed = ModelStore(ctx).dir
                    .listFiles { f -> f.name.startsWith(sha) }
                    ?.count { it.delete() } ?: 0
                dispatchOk(JSONObject().put("removed", removed))
            }
            "store.list" -> dispatchGuard(ioPool) {
                val files = JSONArray()
                // Store files are named "<64-hex sha>-<file>", optionally
                // with ".part"; ".ok" markers are skipped.
                ModelStore(ctx).dir.listFiles()?.filter {
                    // Names must be longer than 65 characters with '-' at index 64. For example,
                    // "<64 hex>-m.onnx.part" passes with file "m.onnx", while a bare 64-hex name
                    // or one ending ".ok" is skipped.
                    it.name.length > 65 && it.name[64] == '-' && !it.name.endsWith(".ok")
                }?.forEach { f ->
                    val sha = f.name.substring(0, 64)
                    // A sha the index cannot resolve gets bytes -1. That makes "complete" false
                    // for any length.
                    val bytes = try { ModelIndex.spec(ctx, sha).getLong("bytes") } catch (_: Exception) { -1L }
                    // A ".part" file is never complete, even when its length already equals bytes.
                    val partial = f.name.endsWith(".part")
                    files.put(JSONObject()
                        .put("sha256", sha)
                        // A partial is listed under its real file name.
                        .put("file", f.name.substring(65).removeSuffix(".part"))
                        .put("have", f.length())
                        .put("bytes", bytes)
                        .put("complete", !partial && f.length() == bytes)
                        .put("models", JSONArray(ModelIndex.modelsOf(ctx, sha))))
                }
                // The files are listed in the order listFiles returns them, which is unspecified.
                dispatchOk(JSONObject().put("files", files))
            }
            "store.plan" -> dispatchGuard(ioPool) {
                // Reports, without downloading anything, the state of each named file and which
                // engine would run the model.
                val st = ModelStore(ctx)
                // The state of each file the page names, and whether the
                // app can run the model natively.
                val modelId = h.optString("modelId")
                // Hashes are lowercased to match store names. A missing array gives an empty list,
                // and that makes appGuaranteed false.
                val shas = h.optJSONArray("sha256s")
                    ?.let { a -> (0 until a.length()).map { a.getString(it).lowercase(Locale.ROOT) } }
                    ?: emptyList()
                val files = JSONObject()
                // Starts true only when at least one file is named. Each unknown or non-runnable
                // file clears it.
                var appGuaranteed = shas.isNotEmpty()
                for (sha in shas) {
                    // Any failure in the index lookup is treated as an unknown file rather than an
                    // error reply.
                    val spec = try { ModelIndex.spec(ctx, sha) } catch (_: Exception) { null }
                    if (spec == null) {
                        files.put(sha, JSONObject().put("state", "unknown"))
                        appGuaranteed = false
                        continue
                    }
                    val fileName = spec.optString("file", "model")
                    // Only ".onnx" or ".ort" names count, case-insensitively. For example, "m.ORT"
                    // counts and "m.gguf" does not.
                    val runnable = fileName.endsWith(".onnx", ignoreCase = true) ||
                        fileName.endsWith(".ort", ignoreCase = true)
                    if (!runnable) appGuaranteed = false
                    // The partial download lives beside the final file with ".part" appended to
                    // its path.
                    val dest = st.fileFor(sha, fileName)
                    val part = File(dest.path + ".part")
                    // Completeness needs an exact length match. With spec bytes 1000, a 1000-byte
                    // file is "complete". A 999-byte file with an empty or absent ".part" is
                    // "none".
                    val state = when {
                        dest.exists() && dest.length() == spec.getLong("bytes") -> "complete"
                        part.exists() && part.length() > 0 -> "partial"
                        else -> "none"
                    }
                    // "have" is the finished file's length, the partial's length, or 0, depending
                    // on the state.
                    files.put(sha, JSONObject()
                        .put("state", state)
                        .put("bytes", spec.getLong("bytes"))
                        .put("have", if (state == "complete") dest.length()
                            else if (state == "partial") part.length() else 0L)
                        .put("app", ModelParts.nativeNeeds(ctx, sha, spec)))
                }
                // A model with a GGUF index entry runs in the native LLM.
                val llm = modelId.isNotEmpty() && ModelIndex.gguf(ctx).has(modelId)
                // Nothing runs natively when the mode is "off". Otherwise the GGUF route is
                // preferred, so "llm" wins over "ort" when both apply.
                val native = ModelParts.mode != "off" && (llm || appGuaranteed)
                dispatchOk(JSONObject()
                    .put("native", native)
                    .put("engine", if (!native) "page" else if (llm) "llm" else "ort")
                    .put("files", files))
            }

            // --- ONNX Runtime ---------------------------------------
            "ort.create" -> dispatchGuard(ortPoolFor(h.optJSONObject("opts")?.optString("ep"))) {
                // The executor was chosen from the requested opts.ep label before the session
                // exists. The download below therefore also occupies that EP's pool until it
                // finishes.
                val spec = specOf(h)
                // Blocks until the model file is present and verified, streaming progress events
                // under this request's id.
                val file = ensureModel(lang, h, reply, id, spec)
                val opts = h.optJSONObject("opts") ?: JSONObject()
                // The fp32 sibling file, fetched only if the engine asks
                // for the fallback.
                val fallback = ModelIndex.fp32Sibling(ctx, spec.getString("sha256")) ?.let { fb ->
                    { ensureModel(lang, h, reply, id, fb) }
                }
                // The fallback is a deferred download that only runs if ort.create invokes it. It
                // is null when the index lists no fp32 sibling for this sha.
                val (sid, entry) = ort.create(file, opts, fallback)
                dispatchOk(JSONObject()
                    .put("sid", sid).put("ep", entry.ep).put("loadMs", entry.loadMs)
                    .put("fromCache", entry.fromCache)
                    .put("placement", entry.placement ?: JSONObject.NULL)
                    .put("io", ort.pageIo(sid)))
            }
            "ort.run" -> dispatchGuard(ortPoolFor(ort.entry(h.getInt("sid"))?.ep)) {
                // Output names are passed through when given, and null is passed when the page
                // sends no "outputs".
                val outputs = h.optJSONArray("outputs")
                    ?.let { a -> (0 until a.length()).map { a.getString(it) } }
                // The "tensors" array describes the inputs whose raw bytes are in the payload. The
                // result pair is the reply header and the output bytes.
                val r = ort.run(h.getInt("sid"), h.getJSONArray("tensors"), f.payload, outputs)
                dispatchOk(r.first, r.second)
            }
            "ort.fails" -> dispatchGuard(ioPool) { dispatchOk(JSONObject().put("fails", ort.failures())) }
            "ort.release" -> dispatchGuard(ortPoolFor(ort.entry(h.getInt("sid"))?.ep)) {
                // The pool was picked from the session's entry when the message arrived. An
                // unknown sid yields no entry and falls back to the default pool.
                ort.release(h.getInt("sid")) ; dispatchOk() }

            // --- llama.cpp / LiteRT-LM ------------------------------
            "llm.load" -> dispatchGuard(llmPool) {
                // An empty modelId is passed on as null.
                val route = ModelIndex.lmRoute(ctx, h.optString("modelId").ifEmpty { null })
                // A LiteRT route is tried first unless the caller sets
                // `gpu`, which is a llama.cpp option.
                val litRt = if (route.optString("engine") == "litert" && !h.has("gpu"))
                    // A null result here falls through to the llama.cpp path below.
                    ModelIndex.litert(ctx, h.optString("modelId"))
                else null
                if (litRt != null) {
                    // Fetches the LiteRT file before anything is unloaded, so a failed download
                    // leaves the current model loaded.
                    val f = ensureModel(lang, h, reply, id, litRt)
                    // Unloads any llama.cpp model first, so only one engine holds a model at a
                    // time.
                    if (LlamaEngine.loaded != null) { LlamaEngine.nUnload(); LlamaEngine.loaded = null }
                    val t0 = System.nanoTime()
                    // A failed LiteRT-LM load falls back to llama.cpp below.
                    val engine = try {
                        // GPU defaults to true and context to 4096, taken from the route only; the
                        // caller cannot override either on this path.
                        LiteRtEngine.load(ctx, f.path, route.optBoolean("gpu", true),
                            route.optInt("ctx", 4096))
                    } catch (e: Throwable) {
                        Log.w(TAG, "BUG LiteRT-LM load failed: $e")
                        null
                    }
                    // A successful LiteRT load replies here and skips llama.cpp entirely.
                    if (engine != null) {
                        Log.i(TAG, "llm.load model=${h.optString("modelId")} " +
                            "file=${f.name} engine=$engine ms=${(System.nanoTime() - t0) / 1_000_000}")
                        return@dispatchGuard dispatchOk(JSONObject()
                            .put("ms", (System.nanoTime() - t0) / 1_000_000).put("engine", engine))
                    }
                }
                // On the llama.cpp path any LiteRT model is unloaded, including one loaded by an
                // earlier request.
                LiteRtEngine.unload()
                val t0 = System.nanoTime()
                // The llama.cpp file comes from specOf(h), which is separate from the LiteRT spec
                // above. ensureMs measures only this download and verification.
                val f = ensureModel(lang, h, reply, id, specOf(h))
                val ensureMs = (System.nanoTime() - t0) / 1_000_000
                // Explicit caller values win over the route's defaults.
                val gpuOn = if (h.has("gpu")) h.getBoolean("gpu") else route.optBoolean("gpu", true)
                val threads = if (h.has("threads")) h.getInt("threads")
                    else route.optInt("threads", 5)
                // An explicit "ctx" wins; otherwise the route's value is used, defaulting to 4096.
                val userCtx = if (h.has("ctx")) h.getInt("ctx")
                    else route.optInt("ctx", 4096)
                LlamaEngine.init(ctx)
                // The previous model is unloaded only now, after the new file is ready.
                if (LlamaEngine.loaded != null) { LlamaEngine.nUnload(); LlamaEngine.loaded = null }
                val t1 = System.nanoTime()
                var tunePlan: LlmTuner.Plan? = null
                // The outcomes are: GPU off gives 0; an explicit gpu:true gives 99; route ngl
                // "auto" (the default) runs the tuner and records its plan; otherwise the route's
                // number is used, defaulting to 99. For example, route {"ngl":20} gives 20.
                val ngl = if (!gpuOn) 0
                    else if (h.has("gpu")) 99
                    else if (route.optString("ngl", "auto") == "auto")
                        // Measure how many layers fit, reporting each step.
                        LlmTuner.tune(ctx, f, threads, userCtx) { step ->
                            dispatchEvent(JSONObject().put("event", "progress")
                                .put("stage", "tune").put("step", step)) }
                            .also { tunePlan = it }.ngl
                    else route.optInt("ngl", 99)
                // Close to 0 when the tuner did not run.
                val tuneMs = (System.nanoTime() - t1) / 1_000_000
                // Flash attention defaults to on for CPU-only loads.
                val flash = if (h.has("flash")) h.getBoolean("flash")
                    else ngl == 0
                // ln0 starts after tuning, so the reported "ms" covers only the native load
                // attempts, including any CPU retry.
                val ln0 = System.nanoTime()
                // Batch defaults to 512. A non-zero code means the native load failed.
                var code = LlamaEngine.nLoad(f.path, ngl, userCtx, threads,
                    h.optInt("batch", 512), flash)
                // A failed GPU open degrades to pure CPU instead of
                // failing the load.
                var usedNgl = ngl
                // A failed load with GPU layers is retried once on CPU with flash attention forced
                // on.
                if (code != 0 && ngl > 0) {
                    Log.w(TAG, "BUG OpenCL load failed ($code), CPU used")
                    usedNgl = 0
                    code = LlamaEngine.nLoad(f.path, 0, userCtx, threads,
                        h.optInt("batch", 512), true)
                }
                // A second failure becomes an error reply. "loaded" stays null because it was
                // cleared before loading.
                if (code != 0) throw IllegalArgumentException("load failed ($code)")
                // The loaded name is set only after a successful load.
                LlamaEngine.loaded = f.name
                val nl = LlamaEngine.nLayers()
                // The engine names what actually runs, not what was asked.
                val engine = when {
                    // For example, with nl = 32: usedNgl of 99 gives "all 32 layers", 20 gives "20/32
                    // layers + CPU", and 0 gives the CPU text.
                    usedNgl == 0 -> "llama.cpp CPU, $threads threads"
                    usedNgl >= nl -> "llama.cpp OpenCL (GPU), all $nl layers"
                    else -> "llama.cpp OpenCL (GPU) $usedNgl/$nl layers + CPU"
                }
                // The reply's "ngl" below is the requested value from before any CPU retry, while
                // "engine" is built from the value actually used.
                Log.i(TAG, "llm.load model=${h.optString("modelId")} file=${f.name} " +
                    "engine=$engine ms=${(System.nanoTime() - ln0) / 1_000_000} " +
                    "ensureMs=$ensureMs tuneMs=$tuneMs")
                // `tune`: null unless the tuner ran.
                dispatchOk(JSONObject().put("ms", (System.nanoTime() - ln0) / 1_000_000)
                    .put("ensureMs", ensureMs)
                    .put("tuneMs", tuneMs)
                    .put("devices", LlamaEngine.nDevices())
                    .put("engine", engine).put("ngl", ngl).put("layers", nl)
                    .put("tune", tunePlan?.tuned))
            }
            "llm.chat" -> dispatchGuard(llmPool) {
                // The task id comes from the request id, so each chat request registers its own
                // foreground task.
                val chatId = "chat-${id}"; val gen = StringBuilder()
                // Cancelling the task from its notification aborts both engines, whichever one is
                // generating.
                TaskService.begin(ctx, TaskService.Job(chatId, "chat", lang, url) { abortLlm() })
                val src = h.getJSONArray("messages")
                val params = h.optJSONObject("params") ?: JSONObject()
                // Roles and contents are parallel arrays of equal length. A message lacking either
                // field throws and ends as an error reply.
                val roles = Array(src.length()) { src.getJSONObject(it).getString("role") }
                val contents = Array(src.length()) { src.getJSONObject(it).getString("content") }
                // n counts streamed pieces and t is the time of the last progress notification.
                // Both engine paths share them.
                var n = 0; var t = System.nanoTime()
                // Resolved once so the throttled progress notification
                // below can format a plurals resource in the page language.
                val jobCtx = Notifs.localized(ctx, lang)
                // A loaded LiteRT-LM model takes the chat; deltas are
                // batched the same way as for llama.cpp.
                // A loaded LiteRT-LM model takes precedence over llama.cpp for chat.
                if (LiteRtEngine.loaded != null) {
                    val t0 = System.nanoTime()
                    // "first" marks when the first piece arrived. It splits the elapsed time into
                    // prompt time and generation time.
                    var first = 0L; val acc = StringBuilder(); var last = System.nanoTime()
                    val (pieces, finishReason) = LiteRtEngine.chat(
                        roles, contents, params.optDouble("temperature", 0.7),
                        params.optDouble("top_p", 0.95), params.optInt("top_k", 40),
                        ) { p -> if (first == 0L) first = System.nanoTime()
                            // Each piece goes into both the pending delta buffer and the full text
                            // kept for the task's final notification.
                            acc.append(p); gen.append(p); n++; val now = System.nanoTime()
                            // A delta is sent only when more than 40 ms have passed since the last
                            // one. Pieces arriving sooner wait in acc.
                            if (now - last > 40_000_000) {
                                dispatchEvent(JSONObject().put("event", "delta")
                                    .put("text", acc.toString())); acc.setLength(0)
                                last = now
                            }
                            // The notification is updated at most once a second, with the piece
                            // count formatted through the plurals resource.
                            if (now - t > 1_000_000_000L) { t = now
                                TaskService.progress(ctx, chatId, jobCtx.resources
                                    .getQuantityString(R.plurals.n_tokens, n, n)) } }
                    // Sends any pieces still buffered when generation ended.
                    if (acc.isNotEmpty()) dispatchEvent(JSONObject().put("event", "delta")
                        .put("text", acc.toString()))
                    // On this path the task always ends as successful.
                    val end = System.nanoTime(); TaskService.end(ctx, chatId, true, gen.toString())
                    // When no piece arrived, generation starts at the end: genMs is 0 and promptMs
                    // covers the whole call.
                    val gen0 = if (first > 0) first else end
                    val promptMs = (gen0 - t0) / 1e6; val genMs = (end - gen0) / 1e6
                    Log.i(TAG, "llm.chat engine=LiteRT-LM pieces=$pieces " +
                        "promptMs=$promptMs genMs=$genMs finish=$finishReason")
                    // LiteRT-LM reports no prompt or cache counts here, so those are sent as 0.
                    // Completion tokens are the pieces count the engine returned.
                    return@dispatchGuard dispatchOk(JSONObject()
                        .put("usage", JSONObject().put("prompt_tokens", 0).put("cached_tokens", 0)
                            .put("completion_tokens", pieces).put("prompt_ms", promptMs).put("gen_ms", genMs))
                        .put("finish_reason", finishReason))
                }
                // The llama.cpp path uses the same 40 ms delta and one-second notification
                // throttling as the LiteRT path above.
                val acc = StringBuilder(); var last = System.nanoTime()
                val sink = LlamaEngine.Sink { pi ->
                    acc.append(pi); gen.append(pi); n++; val now = System.nanoTime()
                    // Send deltas at most every 40 ms.
                    if (now - last > 40_000_000) {
                        dispatchEvent(JSONObject().put("event", "delta")
                            .put("text", acc.toString())); acc.setLength(0); last = now }
                    if (now - t > 1_000_000_000L) { t = now
                        TaskService.progress(ctx, chatId, jobCtx.resources
                            .getQuantityString(R.plurals.n_tokens, n, n)) }
                }
                // Defaults are: max_tokens 1024, temperature 0.7, top_p 0.95, top_k 40, min_p
                // 0.05, repeat_penalty 1.0, seed -1. The native call returns a comma-separated
                // summary.
                val csv = LlamaEngine.nChat(roles, contents, params.optBoolean("enable_thinking", false),
                    params.optInt("max_tokens", 1024),
                    params.optDouble("temperature", 0.7).toFloat(),
                    params.optDouble("top_p", 0.95).toFloat(),
                    params.optInt("top_k", 40), params.optDouble("min_p", 0.05).toFloat(),
                    params.optDouble("repeat_penalty", 1.0).toFloat(), params.optInt("seed", -1), sink)
                // flush the tail a fixed interval boundary left unsent
                if (acc.isNotEmpty()) dispatchEvent(JSONObject().put("event", "delta")
                    .put("text", acc.toString()))
                // prompt,cached,gen,promptMs,genMs,finish
                val f = csv.split(",")
                // Here f is the split summary and shadows the frame. Indexes 0 to 5 follow the
                // field order noted above.
                Log.i(TAG, "llm.chat model=${LlamaEngine.loaded} prompt=${f[0]} " +
                    "cached=${f[1]} gen=${f[2]} promptMs=${f[3]} genMs=${f[4]} finish=${f[5]}")
                // The task ends as failed only when the finish reason is "error".
                TaskService.end(ctx, chatId, f[5] != "error", gen.toString())
                // The counts and times are parsed from the summary strings. A malformed field
                // throws and ends as an error reply.
                dispatchOk(JSONObject()
                    .put("usage", JSONObject().put("prompt_tokens", f[0].toInt())
                        .put("cached_tokens", f[1].toInt())
                        .put("completion_tokens", f[2].toInt())
                        .put("prompt_ms", f[3].toDouble()).put("gen_ms", f[4].toDouble()))
                    .put("finish_reason", f[5]))
            }
            "llm.bench" -> dispatchGuard(llmPool) {
                // Defaults are pp 512, tg 128 and reps 2. The native result is two comma-separated
                // numbers: the pp and tg figures.
                val f = LlamaEngine.nBench(h.optInt("pp", 512), h.optInt("tg", 128),
                    h.optInt("reps", 2)).split(",")
                dispatchOk(JSONObject().put("pp", f[0].toDouble()).put("tg", f[1].toDouble()))
            }
            "llm.abort" -> { abortLlm(); dispatchOk() }
            "llm.unload" -> dispatchGuard(llmPool) {
                // Clears both engines, whichever one holds a model.
                if (LlamaEngine.loaded != null) LlamaEngine.nUnload(); LlamaEngine.loaded = null; LiteRtEngine.unload(); dispatchOk() }

            // --- page-run background tasks ----------------------------
            "jobs.end" -> dispatchGuard(ioPool) {
                // The "job" value is the id a matching jobs.start registered.
                val job = h.getString("job")
                // An optional image for the final notification. decodeByteArray gives null for
                // bytes it cannot decode.
                val img = f.payload.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // An empty "text" is passed as null, and "ok" defaults to true.
                TaskService.end(ctx, job, h.optBoolean("ok", true), h.optString("text").ifEmpty { null }, img)
                // The held jobs.start request is finally answered with ok, and then this request
                // is answered too.
                pageJobs.remove(job)?.let { (r, i) ->
                    send(r, JSONObject().put("id", i).put("ok", true)) } ; dispatchOk() }
            "report.open" -> dispatchGuard(ioPool) {
                // The page URL and language are passed along with the whole header.
                Reports.open(ctx, h, lang, url)
                dispatchOk()
            }

            // --- download controls ---------------------------------------
            // Sent to DownloadActions with the action after the dot.
            "downloads.cancel", "downloads.pause", "downloads.resume" -> dispatchGuard(ioPool) {
                // The broadcast action is the part of the op after the dot; for example,
                // "downloads.pause" gives "pause".
                val op = h.getString("op")
                // The target is DownloadActions, and the sha256 identifies the download.
                ctx.sendBroadcast(Intent(ctx, DownloadActions::class.java)
                    .setAction(op.substringAfter('.'))
                    .putExtra("sha", h.getString("sha256"))) ; dispatchOk() }
            "jobs.progress" -> {
                // Handled on the message thread, without a pool.
                val job = h.getString("job")
                // A missing "fraction" is passed as -1.0.
                val txt = h.optString("text"); val frac = h.optDouble("fraction", -1.0)
                TaskService.progress(ctx, job, txt, frac) ; dispatchOk() }
            // No reply here: the request id is answered by jobs.end, or
            // with a cancel event when the task is stopped.
            "jobs.start" -> {
                // The proxy and request id are held until jobs.end removes them. A second start
                // with the same job id replaces the first entry.
                val job = h.getString("job"); pageJobs[job] = reply to id
                // A missing "kind" gives "generic", and "long" defaults to false.
                val label = h.optString("kind", "generic")
                // On cancel the stored request gets a cancel event, and the entry stays in
                // pageJobs until jobs.end.
                TaskService.begin(ctx, TaskService.Job(job, label, lang, url, h.optBoolean("long", false)) {
                    pageJobs[job]?.let { (r, i) -> send(r, JSONObject().put("id", i).put("event", "cancel")) } }) }
            "ui.theme" -> {
                // The colour string is handed to the callback as is, or empty when the page sends
                // none.
                onTheme(h.optString("color"))
                dispatchOk()
            }
            else -> send(reply, JSONObject().put("id", id).put("error", "unknown op"))
        }
    }

    /** Licence and availability gate for one file spec. */
    private fun checkOptIn(h: JSONObject, spec: JSONObject) {
        // The set of model ids hidden in this build.
        val hidden = ModelIndex.hidden(ctx)
        val models = ModelIndex.modelsOf(ctx, spec.getString("sha256"))
        // A file used only by models hidden in this build is refused.
        if (hidden.isNotEmpty() && models.isNotEmpty() && models.all { it in hidden })
            // A file is refused only when every model using it is hidden. For example, with hidden
            // {a} the owners [a] are refused, while [a, b] pass this check.
            throw IllegalStateException("this model is not available in this version of the app")
        // The parts array is required; getJSONArray throws when it is missing.
        val parts = spec.getJSONArray("parts")
        // The first part outside "models/" decides.
        for (i in 0 until parts.length()) {
            // Parts under "models/" are skipped. If every part is under "models/", the loop ends
            // and the file needs no opt-in.
            if (parts.getJSONObject(i).getString("key").startsWith("models/")) continue
            // The same lookup as models above.
            val owners = ModelIndex.modelsOf(ctx, spec.getString("sha256"))
            // A file no model claims needs no opt-in under a permissive licence.
            if (owners.isEmpty() && setOf("Apache-2.0", "MIT").contains(spec.optString("licence"))) return
            // The model ids whose licence the page reports as accepted.
            val optIn = h.optJSONArray("optIn")
                ?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            // Accepting the licence of any one owning model is enough.
            if (owners.any { it in optIn }) return
            // Thrown at the first part outside "models/" when no owner was opted in.
            throw IllegalStateException("licence not accepted: tick this model's licence on catalog.example first")
        }
    }

    /** Downloads (if needed) and verifies one file spec through the
     *  native queue, streaming progress events to the caller, and
     *  returns the finished file. */
    private fun ensureModel(lang: String?, h: JSONObject, reply: JavaScriptReplyProxy, id: Int,
                            spec: JSONObject): File {
        // The gate runs before any download or notification prompt, so a refused file never starts
        // downloading.
        checkOptIn(h, spec)
        // The store path is derived from the sha and the file name, defaulting to "model".
        val dest = ModelStore(ctx).fileFor(spec.getString("sha256"), spec.optString("file", "model"))
        // Only a real download asks for the notification permission.
        if (!dest.exists() || dest.length() != spec.getLong("bytes")) Notifs.askOnce(ctx, lang)
        // Starting at 0 makes the first callback always send.
        var last = 0L
        val label = h.optString("name").ifEmpty { spec.optString("file", "model") }
        // Blocks the calling pool thread until the file is finished and verified, then returns it.
        return DownloadWorker.ensureBlocking(ctx, spec, label, lang) { done, total ->
            val now = System.nanoTime()
            // Progress at most every 300 ms, plus the final one.
            if (now - last > 300_000_000L || done == total) {
                // Throttled to one event per 300 ms, but done == total always sends, so the page
                // sees 100%.
                last = now
                send(reply, JSONObject().put("event", "progress").put("done", done)
                    .put("total", total).put("id", id))
            }
        }
    }

    /** Stops generation in both engines; llama.cpp's native library is there only once it has
     *  loaded a model. */
    private fun abortLlm() { if (LlamaEngine.loaded != null) LlamaEngine.nAbort(); LiteRtEngine.abort() }

    /** A shared-preferences file as JSON; values holding JSON objects
     *  are inlined as objects. */
    private fun dumpPrefs(name: String): JSONObject {
        // Returns an empty object when the preferences file has no entries.
        val out = JSONObject()
        for ((key, value) in ctx.getSharedPreferences(name, Context.MODE_PRIVATE).all) {
            // A string holding JSON, such as "{\"ngl\":20}", is inlined as an object. A value that
            // fails to parse, such as the number 5, is kept as is.
            val v: Any? = try { JSONObject(value.toString()) } catch (_: Exception) { value }
            out.put(key, v)
        }
        return out
    }

    /** Writes [data] into the public Downloads collection under a
     *  sanitized [name] and returns the new content URI. */
    private fun saveDownload(name: String, mime: String, data: ByteArray): String {
        // Characters forbidden in file names become "_", and the name is cut to 120 characters.
        // For example, "a/b:c.txt" becomes "a_b_c.txt", and an empty name becomes "elrolix-file".
        val safe = Regex("[\\\\/:*?\"<>|]").replace(name, "_").take(120).ifEmpty { "elrolix-file" }
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        // IS_PENDING 1 keeps the entry hidden from other apps until its bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1)
        val resolver = ctx.contentResolver
        // A null insert result throws here, and the guard answers it as an error reply.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        // The whole payload is written in one call, and the stream is closed by use.
        resolver.openOutputStream(uri)!!.use { it.write(data) }
        val done = ContentValues()
        done.put(MediaStore.MediaColumns.IS_PENDING, 0)
        // Clearing IS_PENDING publishes the finished file.
        resolver.update(uri, done, null, null)
        // Toasts must be shown on the main thread, hence the post.
        main.post { Toast.makeText(ctx, "Saved to Downloads: $safe", Toast.LENGTH_SHORT).show() }
        return uri.toString()
    }

    /** A JSON array of the given strings. */
    private fun arr(vararg s: String) = JSONArray(s.toList())
}

/**
 * Log tag shared by all bridge logging.
 */
private const val TAG = "tmnative"
