/*
 * Runs a JSON-described set of on-device inference benchmarks on its own thread and records device
 * details, per-case timings and accuracy comparisons. The spec has optional "ort", "tflite", "llm"
 * and "litert" arrays. Each entry runs inside runCatching, so a failing case gets an "error" field
 * and the remaining cases still run. Every case result is logged as soon as it finishes and
 * collected into one JSON object, which is written beside the spec at the end. Image cases share
 * image() for preprocessing and share the ref map, so later cases on the same image are scored
 * against the first one's sigmoid output through iou() and a mean absolute difference.
 */
package com.elrolix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import org.json.JSONArray
import org.json.JSONObject

/** Runs the bench spec in cfg; logs one JSON line per case under tag "tmbench". */
class BenchRunner(private val ctx: Context, private val cfg: File) : Thread("tmbench") {

    private fun log(s: String) = Log.i("tmbench", s)

    override fun run() {
        // Model, image and result paths are all resolved against the spec file's directory. A spec
        // path with no parent throws here, before any case runs.
        val dir = cfg.parentFile!!
        val spec = JSONObject(cfg.readText())
        val out = JSONObject().put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("soc", "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
            .put("android", Build.VERSION.RELEASE)
        val ort = OrtEngine(ctx)
        out.put("ortProbe", ort.probe())
        val ref = HashMap<String, FloatArray>()  // per-image reference output (first case run on that image)
        val ortArr = JSONArray()
        spec.optJSONArray("ort")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val r = JSONObject().put("name", c.getString("name"))
                // The case's session; ids start at 1, and releasing 0 does nothing.
                var h = 0
                runCatching {
                    // Fills in a default so the case object handed to ort.create always has a bg
                    // flag, which is false unless the spec sets it.
                    if (!c.has("bg")) c.put("bg", false)
                    val modelFile = File(dir, c.getString("model"))
                    val (id, entry) = ort.create(modelFile, c)
                    h = id
                    r.put("ep", entry.ep).put("loadMs", entry.loadMs).put("fromCache", entry.fromCache)
                    val info = ort.io(h)
                    val input = info.getJSONArray("inputs").getJSONObject(0)
                    val img = File(dir, c.getString("image"))
                    // The first input reported by ort.io supplies the tensor name and dtype that
                    // image() encodes. Only that input is described in the spec passed to ort.run.
                    val (spec, bytes) = image(img, input.getString("name"), input.getString("dtype"))
                    val times = ArrayList<Double>()
                    var sig: FloatArray? = null
                    // The loop makes one extra run beyond "runs", which defaults to 5, giving 6
                    // calls. The first run's time goes only to firstRunMs and stays out of runMs
                    // and the median.
                    repeat(1 + c.optInt("runs", 5)) { i ->
                        val (res, outBytes) = ort.run(h, spec, bytes, null)
                        if (i > 0) times.add(res.getDouble("ms")) else r.put("firstRunMs", res.getDouble("ms"))
                        // Only the first run's output is converted to probabilities, so each case
                        // contributes a single result to the accuracy comparison.
                        if (sig == null) sig = sigmoid(res.getJSONArray("tensors").getJSONObject(0), outBytes)
                    }
                    // Takes the upper-middle element of the sorted times. With 5 runs, index 2 is
                    // the true median; with 4 runs, index 2 is the higher of the two middle
                    // values. A "runs" of 0 leaves times empty, so the index throws and is
                    // recorded as the case error.
                    r.put("runMs", JSONArray(times)).put("medianMs", times.sorted()[times.size / 2])
                    val key = c.getString("image")
                    // The first case to finish on an image stores its own array as the reference,
                    // and the identity check below skips comparing it with itself. Later cases,
                    // whether from this section or the tflite one, get iou and meanAbs against
                    // that reference. Both arrays are walked by base's indices, so a shorter sig
                    // throws and becomes the case error.
                    val base = ref.getOrPut(key) { sig!! }
                    if (base !== sig) {
                        r.put("iou", iou(base, sig!!))
                        // Sums the absolute probability differences in a double and then divides
                        // by the element count.
                        var mae = 0.0; for (k in base.indices) mae += abs(base[k] - sig!![k])
                        r.put("meanAbs", mae / base.size)
                    }
                }.onFailure { r.put("error", it.toString()) }
                // Released whether the case passed or failed.
                ort.release(h)
                log(r.toString()); ortArr.put(r)
            }
        }
        out.put("ort", ortArr)
        // LiteRT CompiledModel cases ("tflite" key).
        val tfArr = JSONArray()
        spec.optJSONArray("tflite")?.let { arr ->
            val env = com.google.ai.edge.litert.Environment.create(ctx)
            out.put("litertAccelerators", JSONArray(env.availableAccelerators.map { it.name }))
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val r = JSONObject().put("name", c.getString("name"))
                // The model and buffers this case opened, closed whether it passed or failed.
                val open = ArrayList<AutoCloseable>()
                runCatching {
                    val acc = when (c.optString("accel", "gpu")) {
                        "cpu" -> com.google.ai.edge.litert.Accelerator.CPU
                        "npu" -> com.google.ai.edge.litert.Accelerator.NPU
                        else -> com.google.ai.edge.litert.Accelerator.GPU
                    }
                    val opts = com.google.ai.edge.litert.CompiledModel.Options(acc).apply {
                        // Unless the case sets fallback to true, automatic CPU fallback is
                        // disabled so the timing reflects the requested accelerator, which
                        // defaults to GPU.
                        if (!c.optBoolean("fallback", false)) disableAutoFallbackToCpu()
                    }
                    val t0 = System.nanoTime()
                    val model = com.google.ai.edge.litert.CompiledModel.create(
                        File(dir, c.getString("model")).path, opts, env).also { open += it }
                    r.put("accel", acc.name)
                    // Integer division truncates the load time to whole milliseconds, whereas run
                    // times keep their fractions by dividing by 1e6.
                    r.put("loadMs", (System.nanoTime() - t0) / 1_000_000)
                    val ins = model.createInputBuffers().also { open += it }
                    val outs = model.createOutputBuffers().also { open += it }
                    val img = File(dir, c.getString("image"))
                    // The input is always encoded as float32. Its bytes are read back as floats in
                    // the same native byte order image() wrote them, so the values round-trip
                    // exactly.
                    val (spec, bytes) = image(img, "x", "float32")
                    val fb = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    val inFloats = FloatArray(fb.remaining()); fb.get(inFloats)
                    // The input is written once before the timed loop, so every run reuses the
                    // same input and output buffers.
                    ins[0].writeFloat(inFloats)
                    val times = ArrayList<Double>()
                    var sig: FloatArray? = null
                    repeat(1 + c.optInt("runs", 5)) { i ->
                        val a = System.nanoTime()
                        model.run(ins, outs)
                        val ms = (System.nanoTime() - a) / 1e6
                        if (i > 0) times.add(ms) else r.put("firstRunMs", ms)
                        if (sig == null) {
                            val out = outs[0].readFloat()
                            // Applies the same logistic function as sigmoid(), so references from
                            // ort and tflite cases on one image can be compared.
                            sig = FloatArray(out.size) { 1f / (1f + exp(-out[it])) }
                        }
                    }
                    r.put("runMs", JSONArray(times)).put("medianMs", times.sorted()[times.size / 2])
                    val key = c.getString("image")
                    val base = ref.getOrPut(key) { sig!! }
                    if (base !== sig) {
                        r.put("iou", iou(base, sig!!))
                        var mae = 0.0; for (k in base.indices) mae += abs(base[k] - sig!![k])
                        r.put("meanAbs", mae / base.size)
                    }
                }.onFailure { r.put("error", it.toString()) }
                open.reversed().forEach { it.close() }
                log(r.toString()); tfArr.put(r)
            }
        }
        out.put("tflite", tfArr)
        // LlamaEngine cases.
        val llmArr = JSONArray()
        spec.optJSONArray("llm")?.let { arr ->
            LlamaEngine.init(ctx)
            out.put("llmDevices", LlamaEngine.nDevices())
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val r = JSONObject().put("name", c.getString("name"))
                runCatching {
                    val t0 = System.nanoTime()
                    LlamaEngine.nLoad(File(dir, c.getString("model")).path, c.optInt("ngl", 0),
                        c.optInt("ctx", 2048), c.optInt("threads", 4), c.optInt("batch", 512),
                        c.optBoolean("flash", true)).also { if (it != 0) throw IllegalArgumentException("load rc $it") }
                    r.put("loadMs", (System.nanoTime() - t0) / 1_000_000)
                    if (c.has("prompt")) {  // bench with explicit prompt + timings
                        val runs = JSONArray()
                        repeat(c.optInt("reps", 3)) {
                            // The comma-separated reply is read by position as prompt tokens,
                            // prompt ms, generated tokens and generated ms.
                            val res = LlamaEngine.nPromptBench(c.getString("prompt"),
                                c.optInt("nPrompt", 100), c.optInt("nGen", 64)).split(",")
                            runs.put(JSONObject().put("promptTokens", res[0].toInt()).put("promptMs", res[1].toDouble())
                                .put("genTokens", res[2].toInt()).put("genMs", res[3].toDouble())
                                .put("prefillTokS", res[0].toDouble() / res[1].toDouble() * 1000)
                                .put("decodeTokS", res[2].toDouble() / res[3].toDouble() * 1000))
                        }
                        r.put("runs", runs)
                    } else {  // synthetic prompt-processing / token-generation test
                        // Without a prompt, the reply is read as prompt-processing and then
                        // token-generation tokens per second. The defaults are 512 and 128 tokens
                        // over 3 reps.
                        val res = LlamaEngine.nBench(c.optInt("pp", 512), c.optInt("tg", 128), c.optInt("reps", 3)).split(",")
                        r.put("ppTokS", res[0].toDouble()).put("tgTokS", res[1].toDouble())
                    }
                }.onFailure { r.put("error", it.toString()) }
                // Unloaded whether the case passed or failed.
                LlamaEngine.nUnload()
                log(r.toString()); llmArr.put(r)
            }
        }
        out.put("llm", llmArr)
        // LiteRT-LM cases.
        spec.optJSONArray("litert")?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                val r = JSONObject().put("name", c.getString("name"))
                runCatching {
                    // The backend defaults to GPU. CPU takes a thread count, default 5, and NPU is
                    // given the app's native library directory.
                    val backend = when (c.optString("backend", "gpu")) {
                        "cpu" -> com.google.ai.edge.litertlm.Backend.CPU(c.optInt("threads", 5), null)
                        "npu" -> com.google.ai.edge.litertlm.Backend.NPU(ctx.applicationInfo.nativeLibraryDir)
                        else -> com.google.ai.edge.litertlm.Backend.GPU()
                    }
                    val runs = JSONArray()
                    repeat(c.optInt("reps", 3)) {
                        // Each rep calls benchmark again with the same model path and backend,
                        // using the app cache directory, so every rep records its own init time
                        // and time to first token.
                        val res = com.google.ai.edge.litertlm.benchmark(
                            File(dir, c.getString("model")).path, backend, null, null,
                            c.optInt("nPrompt", 100), c.optInt("nGen", 64), ctx.cacheDir.path)
                        runs.put(JSONObject().put("initS", res.initTimeInSecond).put("ttftS", res.timeToFirstTokenInSecond)
                            .put("promptTokens", res.lastPrefillTokenCount).put("genTokens", res.lastDecodeTokenCount)
                            .put("prefillTokS", res.lastPrefillTokensPerSecond).put("decodeTokS", res.lastDecodeTokensPerSecond))
                    }
                    r.put("runs", runs)
                }.onFailure { r.put("error", it.toString()) }
                // These results join llmArr, which out already holds by reference, so they appear
                // under "llm" in the saved file.
                log(r.toString()); llmArr.put(r)
            }
        }
        // Uses an indent of 1. The millisecond timestamp in the name keeps repeated runs from
        // overwriting earlier results.
        File(dir, "result-${System.currentTimeMillis()}.json").writeText(out.toString(1))
        log("DONE")
    }

    /**
     * Decodes the image, stretches it to 512x512 without keeping the aspect ratio, and emits a
     * planar tensor with dims [1, 3, 512, 512], normalised per channel by the m and s arrays. The
     * descriptor gives offset 0 and the byte count, which is 3,145,728 for float32 and 1,572,864
     * for float16. Any dtype other than "float16" is written as float32.
     */
    private fun image(f: File, name: String, dtype: String): Pair<JSONArray, ByteArray> {
        val bmp = BitmapFactory.decodeFile(f.path)
        val sz = 512
        val scaled = Bitmap.createScaledBitmap(bmp, sz, sz, true)
        val px = IntArray(sz * sz); scaled.getPixels(px, 0, sz, 0, 0, sz, sz)
        val m = floatArrayOf(0.485f, 0.456f, 0.406f); val s = floatArrayOf(0.229f, 0.224f, 0.225f)
        val n = sz * sz
        val bb = ByteBuffer.allocate(n * 3 * (if (dtype == "float16") 2 else 4)).order(ByteOrder.nativeOrder())
        for (c in 0 until 3) for (p in 0 until n) {
            // Channel c uses shift 16, 8 or 0, taking red, green and then blue from the packed
            // pixel. A red value of 255 becomes (1 - 0.485) / 0.229, about 2.249.
            val v = (((px[p] shr (16 - 8 * c)) and 0xff) / 255f - m[c]) / s[c]
            if (dtype == "float16") bb.putShort(android.util.Half.toHalf(v)) else bb.putFloat(v)
        }
        val j = JSONObject().put("name", name).put("dtype", dtype)
            .put("dims", JSONArray(listOf(1, 3, sz, sz))).put("offset", 0).put("bytes", bb.capacity())
        return JSONArray().put(j) to bb.array()
    }

    /**
     * Reads the tensor's slice at its offset and byte length in native order. The element count is
     * bytes / 2 for float16 and bytes / 4 otherwise. Each value maps through 1 / (1 + e^-v), so a
     * raw 0 becomes 0.5.
     */
    private fun sigmoid(t: JSONObject, bytes: ByteArray): FloatArray {
        val bb = ByteBuffer.wrap(bytes, t.getInt("offset"), t.getInt("bytes")).order(ByteOrder.nativeOrder())
        val n = t.getInt("bytes") / if (t.getString("dtype") == "float16") 2 else 4
        return FloatArray(n) { val v = if (t.getString("dtype") == "float16") android.util.Half.toFloat(bb.short) else bb.float; 1f / (1f + exp(-v)) }
    }

    /**
     * Binarises both maps at 0.5 and returns the intersection over the union of positive elements.
     * If neither map has a positive element, it returns 1.0. For example, positives at {0, 1} and
     * {1, 2} give 1/3.
     */
    private fun iou(a: FloatArray, b: FloatArray): Double {
        var inter = 0; var union = 0
        for (k in a.indices) { val x = a[k] > 0.5f; val y = b[k] > 0.5f; if (x && y) inter++; if (x || y) union++ }
        return if (union == 0) 1.0 else inter.toDouble() / union
    }
}
