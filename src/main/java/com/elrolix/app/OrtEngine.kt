/*
 * Loads ONNX models into ONNX Runtime sessions, keeps them in a map under integer ids, runs
 * inference on packed byte payloads and moves a session to another execution provider when a load
 * or run fails. create() picks the provider: it walks the chain qnn-htp, qnn-gpu, cpu past
 * combinations recorded as failed in preferences or listed as broken by the catalog. It keeps HTP
 * off until a background compile has validated the compiled graph against a CPU run and timed it
 * faster than the other providers. createOn() builds every session and registers its id, and run()
 * reports any switch once in its metadata. Shared state lives in three preference stores:
 * failures, NPU measurements and graph placement.
 */
package com.elrolix.app

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo

import android.content.Context
import android.os.Build
import android.system.Os
import android.util.Log

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * ONNX Runtime sessions with execution provider selection. The NPU path is
 * Qualcomm HTP (QNN EP): a session is compiled once for this SoC and its
 * context file cached, so a later load skips the QNN compile.
 */
class OrtEngine(private val ctx: Context) {
    /**
     * One process-wide ORT environment; every session and tensor in this class is created from it.
     */
    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * Live sessions by id. A failed run can replace the entry under the same id with a session on
     * another provider, so callers keep their id across a fallback.
     */
    private val sessions = ConcurrentHashMap<Int, Entry>()
    /**
     * Ids start at 1 and only grow, so a released id is never reused.
     */
    private val ids = AtomicInteger(1)

    /**
     * Per-session record. ep is the provider the session really got, which can differ from the one
     * requested. fromCache is true when the HTP context file was loaded in place of the model.
     * placement is filled only for QNN sessions.
     */
    class Entry(
        val session: OrtSession,
        val ep: String,
        val loadMs: Long,
        val fromCache: Boolean,
        var placement: JSONObject? = null,
    // Graph inputs/outputs that were float16 in the model and float32 in
    // the session.
    var halfIo: Set<String> = emptySet(),
    // Everything needed to rebuild this session on another EP if a run
    // fails (load-time failures are already handled in create()).
    val model: File? = null,
    val opts: JSONObject? = null,
    // Set after a fallback; cleared once reported.
    var fallback: JSONObject? = null,
    // Supplies the float32 sibling model for CPU sessions.
    var cpuAlt: (() -> File)? = null,
)

    /**
     * Runs in the constructor with overwrite set, so every new engine resets the variable for the
     * whole process before it creates any session.
     */
    init {
        // QNN's HTP backend finds its DSP libraries through ADSP_LIBRARY_PATH;
        // set it before any session is created.
        Os.setenv(
            "ADSP_LIBRARY_PATH",
            ctx.applicationInfo.nativeLibraryDir +
                ";/vendor/lib/rfsa/adsp;/vendor/dsp/cdsp;/system/lib/rfsa/adsp;/dsp",
            true,
        )
    }

    /**
     * Failure records live in their own private preference file, so clearFailures() wipes only
     * these and leaves timings and placement alone.
     */
    private val fails get() = ctx.getSharedPreferences("tm-ort-fail", Context.MODE_PRIVATE)

    // Keyed on the model, EP, SoC and app version.
    private fun failKey(model: File, ep: String): String {
        // The app version code is part of the key, so an update starts with no failure records and
        // retries every provider.
        val ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
        return "${model.name}|$ep|${Build.SOC_MODEL}|$ver"
    }

    /**
     * Only checks that the key exists; the stored JSON reason is never read here.
     */
    fun failed(model: File, ep: String) = fails.contains(failKey(model, ep))

    /** Which model/EP combinations this phone refuses, and the debug why. */
    fun failures(): JSONObject = JSONObject().apply {
        // Each value is the JSON string written by markFailed, holding the time and the truncated
        // reason.
        for ((k, v) in fails.all) put(k, v.toString())
    }

    fun clearFailures() {
        fails.edit().clear().apply()
    }

    /**
     * The reason is cut to 300 characters in storage and to 200 in the log. Once written, the
     * combination stays skipped by create() until the app version changes or clearFailures() runs.
     */
    private fun markFailed(model: File, ep: String, why: String) {
        fails.edit().putString(
            failKey(model, ep),
            JSONObject().put("at", System.currentTimeMillis()).put("why", why.take(300)).toString(),
        ).apply()
        Log.w("tmnative", "BUG $ep failed for ${model.name}: ${why.take(200)} (skipped for this model from now on)")
    }

    /** The next EP to try when one fails, ending at cpu. */
    private fun nextEp(ep: String): String? = when {
        // HTP falls back to QNN GPU, then GPU to CPU. xnnpack, nnapi and cpu have no successor,
        // and create() rethrows when loading on them fails.
        ep == "qnn-htp" -> "qnn-gpu"
        ep == "qnn-gpu" -> "cpu"
        else -> null
    }

    /**
     * Matches context files of any HTP arch for this model by name prefix. It returns an empty
     * list when the qnn cache directory does not exist.
     */
    private fun ctxFiles(model: File): List<File> =
        File(ctx.cacheDir, "qnn")
            .listFiles { f -> f.name.startsWith("${model.name}.") && f.name.contains(".ctx") }
            ?.toList() ?: emptyList()

    /** A real run with zeroed inputs — shape errors and data-dependent
     *  crashes surface here. False when an input can't be fed. */
    private fun validate(s: OrtSession): Boolean {
        // Every tensor created so far is closed in finally, including when the loop returns false
        // part way through.
        val feeds = HashMap<String, OnnxTensor>()
        try {
            for ((name, info) in s.inputInfo) {
                val t = info.info as? TensorInfo ?: return false // non-tensor input
                // Dynamic dimensions, reported as zero or negative, become 1. For example, a shape
                // of [-1, 3, 224, 224] is fed as [1, 3, 224, 224].
                val dims = t.shape.map { if (it > 0) it else 1 }.toLongArray()
                val n = dims.fold(1L) { a, d -> a * d }
                // Caps at 64M elements. With at most 8 bytes per element the buffer size stays
                // below 512 MB, which still fits the Int size at allocation.
                if (n > 64L * 1024 * 1024) return false // input unreasonably large
                // Element width in bytes. Types not listed get 1, which covers the single-byte
                // types.
                val bytes = when (t.type) {
                    OnnxJavaType.FLOAT, OnnxJavaType.INT32 -> 4
                    OnnxJavaType.INT64 -> 8
                    OnnxJavaType.FLOAT16 -> 2
                    else -> 1
                }
                // allocateDirect zero-fills, so every input is all zeros.
                val buf = ByteBuffer.allocateDirect((n * bytes).toInt())
                    .order(ByteOrder.nativeOrder())
                feeds[name] = OnnxTensor.createTensor(env, buf, dims, t.type)
            }
            // Only whether the run completes matters; the result is closed at once. An exception
            // here goes to the caller.
            s.run(feeds).close()
            return true
        } finally {
            feeds.values.forEach { it.close() }
        }
    }

    fun probe(): JSONObject {
        // Lists the providers compiled into this ORT build, whether or not this device can use
        // them.
        val providers = OrtEnvironment.getAvailableProviders().map { it.name }
        return JSONObject()
            .put("providers", JSONArray(providers))
            .put("soc", "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
            .put("htpArch", htpArch() ?: JSONObject.NULL)
            .put("ortVersion", env.version)
    }

    /** Hexagon arch of this SoC for the QNN HTP backend; null = no NPU we know. */
    fun htpArch(): String? = when (Build.SOC_MODEL.uppercase()) {
        "SM7325" -> "v68"
        "SM7350" -> "v68"
        "SM7450" -> "v69"
        "SM7475" -> "v69"
        "SM7550" -> "v73"
        "SM7675" -> "v75"
        "SM8350", "SM8350P" -> "v68"
        "SM8450", "SM8475" -> "v69"
        "SM8550", "SM8550P", "QCS8550" -> "v73"
        "SM8635" -> "v75"
        "SM8650", "SM8650P" -> "v75"
        "SM8750", "SM8750P" -> "v79"
        "SM8850", "SM8850P" -> "v81"
        else -> null
    }

    /**
     * "auto" means HTP on a SoC with a known Hexagon arch and xnnpack everywhere else. Any other
     * value passes through unchecked and is validated only in createOn.
     */
    fun resolveEp(ep: String): String = if (ep == "auto") {
        if (htpArch() != null) "qnn-htp" else "xnnpack"
    } else ep

    // ---- NPU compile-once / run-many ----

    private val npu get() = ctx.getSharedPreferences("tm-npu", Context.MODE_PRIVATE)

    /**
     * Same version code as failKey, so NPU records and timings also reset with each app update.
     */
    private fun ver(): Long = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /** Keyed on the HTP arch and the app version. */
    private fun npuKey(model: File) = "${model.name}|${htpArch()}|${ver()}"

    // Smoothed run time per model, EP, SoC and app version.
    private fun msKey(model: File, ep: String) = "ms|${model.name}|$ep|${Build.SOC_MODEL}|${ver()}"

    /**
     * Must stay the same path createOn builds for its cache file. npuChosen and create test this
     * path to learn whether a compile already exists.
     */
    private fun ctxFileFor(model: File) = File(ctx.cacheDir, "qnn/${model.name}.${htpArch()}.ctx.onnx")

    /**
     * True when this model's HTP context file exists and HTP was measured
     * at least 10% faster than the best non-HTP EP on this SoC.
     */
    private fun npuChosen(model: File): Boolean {
        // No record means no background compile has finished, so HTP is not chosen.
        val raw = npu.getString(npuKey(model), null) ?: return false
        val rec = JSONObject(raw)
        if (!ctxFileFor(model).exists()) return false
        // Records marked "unchecked" have no npuMs, so htpMs is NaN and the comparison below is
        // false: those models never move to HTP.
        val htpMs = rec.optDouble("npuMs", Double.NaN)
        val contenders = listOf("qnn-gpu", "cpu", "xnnpack")
            .mapNotNull { ep -> npu.getFloat(msKey(model, ep), -1f).takeIf { it > 0 }?.toDouble() }
        var chosen = false
        // With no timing for any other provider, chosen stays false. HTP must first be compared
        // against something measured.
        contenders.minOrNull()?.let { otherMs ->
            chosen = htpMs < otherMs * 0.90
            // Keep the record's own flag in step with the choice.
            if (rec.optBoolean("better", !chosen) != chosen) {
                // The default of !chosen forces a write the first time "better" is missing. After
                // that the record is rewritten only when the verdict flips.
                npu.edit().putString(npuKey(model), rec.put("better", chosen).put("otherMs", otherMs).toString()).apply()
            }
        }
        return chosen
    }

    // Single background thread for HTP compiles.
    private val compileQueue = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread({
            // Compiles run at background priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            // Being a single thread, compiles run one at a time, in queue order.
            r.run()
        }, "tm-npu-compile").apply { isDaemon = true }
    }
    /**
     * Holds npuKey values with a compile queued or running, so the same model and arch is never
     * queued twice.
     */
    private val compiling = ConcurrentHashMap.newKeySet<String>()

    private fun okToCompile(): Boolean {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without subscribing. With no broadcast, compiling is refused.
        val b = ctx.registerReceiver(null, android.content.IntentFilter("android.intent.action.BATTERY_CHANGED")) ?: return false
        // Level as a percentage: level 45 on scale 100 gives 45. A scale of 0 is raised to 1 to
        // avoid dividing by zero.
        val pct = b.getIntExtra("level", -1) * 100 / b.getIntExtra("scale", 100).coerceAtLeast(1)
        val plugged = b.getIntExtra("plugged", 0) != 0
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
        // THERMAL_STATUS_NONE and LIGHT pass; MODERATE or hotter, or power save, blocks the
        // compile.
        val cool = pm.currentThermalStatus < android.os.PowerManager.THERMAL_STATUS_MODERATE && !pm.isPowerSaveMode
        return (plugged || pct > 30) && cool
    }

    /** Queue the HTP compile for when the phone can spare it (charging or
     *  above 30% battery, not hot, not in power save), checking every five
     *  minutes for about six hours; the compiled session is then checked
     *  against the CPU and timed. */
    private fun compileLater(model: File, opts: JSONObject, cpuAlt: (() -> File)? = null) {
        val key = npuKey(model)
        // add() returns false when this key is already queued or compiling, so a second request
        // returns at once.
        if (!compiling.add(key)) return
        compileQueue.execute {
            try {
                var waited = 0
                // Each check sleeps five minutes. waited runs 0 to 72 before the test fails on 73,
                // so 73 sleeps of 5 minutes, about six hours, before giving up without a record.
                while (!okToCompile()) { if (waited++ > 72) return@execute; Thread.sleep(300_000) }
                // Deep copy of the options with the cache forced on, so createOn writes the
                // context file that later foreground sessions load.
                val bgOpts = JSONObject(opts.toString()).put("cache", true)
                val t0 = System.nanoTime()
                // A failed compile is recorded as an HTP failure, and any partial context files
                // are deleted so no later load picks them up.
                val (bid, entry) = try { createOn(model, bgOpts, "qnn-htp") }
                    catch (e: Exception) { markFailed(model, "qnn-htp", "background compile: ${e.message}"); ctxFiles(model).forEach { it.delete() }; return@execute }
                // Compile time covers the whole createOn call, including the context write and the
                // placement read.
                val compileMs = (System.nanoTime() - t0) / 1_000_000
                try {
                    // An input that can't be zero-filled leaves an "unchecked" record. Its
                    // presence stops create() from queuing this model again while the context file
                    // exists.
                    if (!validate(entry.session)) {
                        npu.edit().putString(key, JSONObject().put("unchecked", true).put("compileMs", compileMs).toString()).apply()
                        return@execute
                    }
                    // Comparison errors are logged and treated like a null result, that is
                    // unknown, not as a wrong output.
                    val cos = try { agreesWithCpu(entry.session, model, opts, cpuAlt) }
                        catch (e: Exception) { Log.w("tmnative", "npu: cpu comparison not possible: ${e.message}"); null }
                    if (cos == null) {
                        npu.edit().putString(key, JSONObject().put("unchecked", true).put("compileMs", compileMs).toString()).apply()
                    } else if (cos < 0.98) {
                        markFailed(model, "qnn-htp", "background check: output differs from the CPU (cosine ${"%.3f".format(cos)})")
                        ctxFiles(model).forEach { it.delete() }
                    } else {
                        val ms = ArrayList<Double>()
                        // Three timed zero-input runs. sorted()[1] takes the median, so one slow
                        // warm-up run does not skew npuMs.
                        repeat(3) { val r0 = System.nanoTime(); validate(entry.session); ms.add((System.nanoTime() - r0) / 1e6) }
                        val npuMs = ms.sorted()[1]
                        npu.edit().putString(key, JSONObject().put("npuMs", npuMs).put("cosine", cos).put("compileMs", compileMs).put("at", System.currentTimeMillis()).toString()).apply()
                        Log.i("tmnative", "npu: ${model.name} compiled in the background in ${compileMs} ms, ${"%.1f".format(npuMs)} ms per run")
                    }
                } catch (e: Exception) {
                    markFailed(model, "qnn-htp", "background check run: ${e.message}"); ctxFiles(model).forEach { it.delete() }
                } finally {
                    // The compile session was registered by createOn; it is removed and closed
                    // here on every path, success or not.
                    sessions.remove(bid)?.session?.close()
                }
            } finally { compiling.remove(key) }
        }
    }

    /** Seeded random inputs, rebuilt per session so both sides of a
        comparison see identical values; null when an input can't be fed. */
    private fun buildFeeds(session: OrtSession): HashMap<String, OnnxTensor>? {
        // A fresh generator with a fixed seed on each call, so two sessions with the same input
        // names and shapes get the same values in the same order.
        val rnd = java.util.Random(1234)
        val feeds = HashMap<String, OnnxTensor>()
        // Giving up closes the tensors already made for earlier inputs.
        fun none(): HashMap<String, OnnxTensor>? { feeds.values.forEach { it.close() }; return null }
        for ((name, info) in session.inputInfo) {
            val t = info.info as? TensorInfo ?: return none()
            // Dynamic dimensions become 1, as in validate.
            val dims = t.shape.map { if (it > 0) it else 1L }.toLongArray()
            val n = dims.fold(1L) { a, d -> a * d }.toInt()
            if (n > 16 * 1024 * 1024) return none()
            // nextFloat() is in [0, 1), so each value is scaled and shifted into [-2, 2).
            val f = FloatArray(n) { rnd.nextFloat() * 4f - 2f } // uniform in [-2, 2)
            val tensor = when (t.type) {
                OnnxJavaType.FLOAT ->
                    OnnxTensor.createTensor(env, java.nio.FloatBuffer.wrap(f), dims)
                OnnxJavaType.FLOAT16 -> {
                    // Two bytes per half value, written in native order, which is how ORT reads a
                    // FLOAT16 buffer here.
                    val bb = ByteBuffer.allocateDirect(n shl 1).order(ByteOrder.nativeOrder())
                    for (v in f) bb.putShort(android.util.Half.toHalf(v))
                    // Rewinds after the putShort calls so the tensor sees the buffer from its
                    // start.
                    bb.rewind()
                    OnnxTensor.createTensor(env, bb, dims, OnnxJavaType.FLOAT16)
                }
                // other input types can't be randomized safely
                else -> return none()
            }
            // Only FLOAT and FLOAT16 inputs reach this point; any other type returns null before a
            // tensor is stored.
            feeds[name] = tensor
        }
        return feeds
    }

    /**
     * Reads only the first output, widening float16 to float32 so the two sides of a comparison
     * can be compared element by element.
     */
    private fun runFirstOutput(session: OrtSession, feeds: Map<String, OnnxTensor>): FloatArray {
        return session.run(feeds).use { r ->
            val t = r.get(0) as OnnxTensor
            if (t.info.type == OnnxJavaType.FLOAT16) {
                val bb = t.byteBuffer.order(ByteOrder.nativeOrder())
                FloatArray(bb.remaining() / 2) { android.util.Half.toFloat(bb.short) }
            } else {
                // For non-float16 outputs the float view is read. The callers feed only models
                // whose first output comes out as float.
                t.floatBuffer.let { b -> FloatArray(b.remaining()).also { b.get(it) } }
            }
        }
    }

    /**
     * Cosine similarity between the first output of this session and of a
     * CPU session on the same seeded inputs; a float16 model is compared
     * against its float32 sibling. Null when the inputs can't be generated —
     * the caller treats that as unknown, not wrong.
     */
    private fun agreesWithCpu(s: OrtSession, model: File, opts: JSONObject, cpuAlt: (() -> File)?): Double? {
        // A float16 input or output (OnnxIo.FLOAT16, as at halfIo) means the CPU side should run the
        // float32 sibling; without a cpuAlt the same model is used.
        val halfish = OnnxIo.read(model).inputs.values.any { it == OnnxIo.FLOAT16 } ||
            OnnxIo.read(model).outputs.values.any { it == OnnxIo.FLOAT16 }
        val cpuModel = if (halfish) cpuAlt?.invoke() ?: model else model
        // Run this session before the CPU session exists.
        val feeds = buildFeeds(s) ?: return null
        // Feeds are closed right after the first run, so the second session builds its own from a
        // fresh seeded generator.
        val expected = try { runFirstOutput(s, feeds) } finally { feeds.values.forEach { it.close() } }
        // A copy of the caller's options with ep set to cpu; the caller's object is left
        // unchanged.
        val cpuOpts = JSONObject(opts.toString()).put("ep", "cpu")
        // createOn registers the CPU session. Every path below removes and closes it again,
        // including the null and throw paths.
        val (cid, cpuEntry) = createOn(cpuModel, cpuOpts, "cpu")
        val actual = try {
            val cf = buildFeeds(cpuEntry.session) ?: run { sessions.remove(cid)?.session?.close(); return null }
            try { runFirstOutput(cpuEntry.session, cf) } finally { cf.values.forEach { it.close() } }
        } catch (t: Throwable) { sessions.remove(cid)?.session?.close(); throw t }
        sessions.remove(cid)?.session?.close()
        // Outputs of different lengths count as total disagreement, 0.0, which is below the 0.98
        // threshold.
        if (expected.size != actual.size) return 0.0
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in expected.indices) { val a = expected[i].toDouble(); val b = actual[i].toDouble(); dot += a * b; na += a * a; nb += b * b }
        // Two all-zero outputs agree (1.0). Exactly one all-zero output disagrees (0.0). Otherwise
        // it is the plain cosine of the two vectors.
        return if (na == 0.0 || nb == 0.0) (if (na == nb) 1.0 else 0.0) else dot / Math.sqrt(na * nb)
    }

    /**
     * Chooses a provider, creates the session and registers it, and returns its id and entry. Load
     * and check failures mark the provider failed and recurse; the marks make each step skip what
     * already failed.
     */
    fun create(model: File, opts: JSONObject, cpuAlt: (() -> File)? = null): Pair<Int, Entry> {
        // The default "auto" becomes qnn-htp or xnnpack through resolveEp.
        val sessionEp = opts.optString("ep", "auto")
        var ep = resolveEp(sessionEp)
        // Skip QNN EPs that failed for this model before or that the
        // catalog lists as broken.
        var failedFrom: String? = null
        // Only QNN providers are skipped on a record. The chain always ends at cpu, so the loop
        // stops.
        while (ep.startsWith("qnn") && (failed(model, ep) || knownBad(model, ep))) {
            // Keeps the first skipped provider so the fallback report names what was asked for,
            // not an intermediate step.
            failedFrom = failedFrom ?: ep
            ep = nextEp(ep) ?: "cpu"
        }
        // Until a background compile has shown HTP to be worth it, the
        // session runs on the next working EP.
        if (ep == "qnn-htp" && opts.optBoolean("bg", true) && opts.optBoolean("cache", true) && !npuChosen(model)) {
            // Queue a compile only when there is no context file or no
            // measurement of it yet.
            if (!ctxFileFor(model).exists() || npu.getString(npuKey(model), null) == null) compileLater(model, opts, cpuAlt)
            // Same skip walk as above, started from qnn-gpu. A model with HTP not yet proven runs
            // on the GPU, or on the CPU when the GPU is marked failed.
            ep = "qnn-gpu"; while (ep.startsWith("qnn") && (failed(model, ep) || knownBad(model, ep))) ep = nextEp(ep) ?: "cpu"
        }
        // With a float32 sibling at hand, the CPU runs that instead.
        if (ep == "cpu" && cpuAlt != null) return cpuSibling(model, opts, cpuAlt, failedFrom)
        // Passing through here means ep is not cpu with a sibling, since cpuSibling handles that
        // case.
        val (id, entry) = try {
            createOn(model, opts, ep)
        } catch (e: Exception) {
            // A failed load marks the EP as failed for this model and
            // retries on the next one.
            if (nextEp(ep) == null) throw e
            markFailed(model, ep, "create: ${e.message}")
            if (ep == "qnn-htp") ctxFiles(model).forEach { it.delete() }
            // The new failure record makes the recursive call skip this provider. For example, a
            // failed qnn-gpu load gets marked and the retry lands on cpu.
            return create(model, opts, cpuAlt)
        }
        // Kept so a run-time fallback through run() can still hand the sibling to the new session.
        entry.cpuAlt = cpuAlt
        // The first HTP session of a model in this process gets a check run.
        if (ep == "qnn-htp" && validated.add(model.path)) {
            // validated.add returned true, so this is the first HTP session for this model path in
            // the process. A failure below marks HTP and recreates on the next provider.
            try {
                validate(entry.session)
            } catch (e: Exception) {
                // The session is dropped from the map before the retry, so the failed HTP session
                // is not left under an id.
                sessions.remove(id)?.session?.close()
                ctxFiles(model).forEach { it.delete() } // a cached bad context must not stick
                markFailed(model, ep, "check run: ${e.message}")
                return create(model, opts, cpuAlt)
            }
        }
        // Reported in the first run()'s metadata, then cleared there.
        failedFrom?.let { from ->
            entry.fallback = JSONObject().put("from", from).put("to", ep)
                .put("reason", "failed earlier on this phone")
        }
        return id to entry
    }

    // Model paths whose HTP session already got its check run.
    private val validated = ConcurrentHashMap.newKeySet<String>()

    // Model/EP pairs the catalog (routes.ort.knownBad) lists as broken,
    // matched by the sha256 prefix in the file name and optionally by HTP
    // arch and ORT version.
    private fun knownBad(model: File, ep: String): Boolean {
        // No catalog entry, or no ort or knownBad section, means nothing is listed as broken.
        val arr = ModelIndex.routes(ctx).optJSONObject("ort")?.optJSONArray("knownBad") ?: return false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Model file names are expected to start with a sha256 prefix; 12 characters of the
            // listed hash are compared.
            if (!model.name.startsWith(o.optString("sha256").take(12))) continue
            // An entry naming an HTP arch or ORT version applies only when it matches. Version
            // matching is by prefix, so "1.2" also matches "1.20.0".
            if (o.optString("htp").isNotEmpty() && o.optString("htp") != htpArch()) continue
            if (o.optString("ort").isNotEmpty() && !env.version.startsWith(o.optString("ort"))) continue
            val eps = o.optJSONArray("eps") ?: continue
            for (j in 0 until eps.length()) if (eps.getString(j) == ep) return true
        }
        return false
    }

    /**
     * Loads the model's float32 sibling on the CPU and records which of the
     * model's tensors are float16, so run() converts them at the boundary.
     *
     * Throws when the sibling's inputs/outputs don't match the model's.
     */
    private fun cpuSibling(model: File, opts: JSONObject, altOf: () -> File, from: String?): Pair<Int, Entry> {
        // The float16 model is only read for its input and output lists; no session is created
        // from it.
        val src = OnnxIo.read(model)

        // The sibling file is produced on demand by the caller-supplied function.
        val built = altOf()
        val (id, entry) = createOn(built, opts, "cpu")
        val s = entry.session
        // Inputs must match exactly. The sibling may have extra outputs, but it must produce every
        // output of the original.
        if (src.inputs.keys != s.inputInfo.keys || !s.outputInfo.keys.containsAll(src.outputs.keys)) {
            release(id)
            throw IllegalStateException("fp32 sibling ${built.name} has other inputs/outputs than ${model.name}")
        }
        // Records the tensors that were float16 in the model. run converts those at the boundary,
        // so callers keep sending and receiving float16.
        entry.halfIo = (src.inputs + src.outputs).filterValues { it == OnnxIo.FLOAT16 }.keys // float16 -> now float32
        entry.cpuAlt = altOf
        if (from != null) entry.fallback = JSONObject().put("from", from).put("to", "cpu")
            .put("reason", "failed earlier on this phone")
        Log.i("tmnative", "cpu: ${model.name} runs as its fp32 sibling ${built.name} (${entry.halfIo.size} float16 tensors converted)")
        return id to entry
    }

    /** {@link #io} with the converted tensors reported as float16, the dtype
     *  `run` takes and returns for them. */
    fun pageIo(id: Int): JSONObject {
        // Throws NullPointerException for an unknown id rather than returning null.
        val e = sessions[id]!!
        val o = io(id)
        for (side in listOf("inputs", "outputs")) {
            val arr = o.getJSONArray(side)
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // Only float32 entries are relabelled; a tensor that is already float16 in the
                // session keeps its dtype.
                if (t.getString("name") in e.halfIo) t.getString("dtype")
                    .takeIf { d -> d == "float32" }?.let { t.put("dtype", "float16") }
            }
        }
        return o
    }

    /**
     * Builds the options for one provider, creates the session and registers it under a new id. It
     * never falls back itself; create() and run() handle failures.
     */
    private fun createOn(model: File, opts: JSONObject, ep: String): Pair<Int, Entry> {
        val so = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // Defaults to four intra-op threads unless opts gives "threads"; xnnpack gets the same
            // count.
            setIntraOpNumThreads(opts.optInt("threads", 4))
        }
        var load = model.path
        var cached = false
        when (ep) {
            "cpu" -> {}
            "xnnpack" -> so.addXnnpack(mapOf("intra_op_num_threads" to opts.optInt("threads", 4).toString()))
            "nnapi" -> so.addNnapi()
            "qnn-gpu", "qnn-htp" -> {
                val cfg = HashMap<String, String>()
                // QNN backend libraries are selected by file name. The library path set in init
                // tells HTP where to find its DSP libraries.
                cfg["backend_path"] = if (ep == "qnn-htp") "libQnnHtp.so" else "libQnnGpu.so"
                if (ep == "qnn-htp") {
                    // Performance mode defaults to "burst" and can be overridden by opts "perf".
                    cfg["htp_performance_mode"] = opts.optString("perf", "burst")
                    // Spend extra graph-prep time for faster inference.
                    cfg["htp_graph_finalization_optimization_mode"] = "3"
                    // float16 precision on HTP is on unless opts sets "fp16" to false.
                    if (opts.optBoolean("fp16", true)) cfg["enable_htp_fp16_precision"] = "1"
                }
                // Strict: fail instead of handing unsupported nodes to the CPU EP.
                if (opts.optBoolean("strict", false)) so.addConfigEntry("session.disable_cpu_ep_fallback", "1")
                // The cache is never used for qnn-gpu; only HTP gets a context file.
                if (opts.optBoolean("cache", true) && ep == "qnn-htp") {
                    // The HTP context is cached per model and HTP arch; a
                    // cached one is loaded in place of the model.
                    val cacheFile = File(ctx.cacheDir, "qnn/${model.name}.${htpArch()}.ctx.onnx")
                    cacheFile.parentFile?.mkdirs()
                    // An existing context file is loaded instead of the model, which skips the QNN
                    // compile; placement is then read from stored results.
                    if (cacheFile.exists()) {
                        load = cacheFile.path
                        cached = true
                    } else {
                        // With no cache yet, ORT is asked to write the compiled context to
                        // cacheFile with the weights kept outside it (embed mode 0).
                        so.addConfigEntry("ep.context_enable", "1")
                        so.addConfigEntry("ep.context_file_path", cacheFile.path)
                        so.addConfigEntry("ep.context_embed_mode", "0")
                    }
                }
                so.addQnn(cfg)
                // Log at INFO while compiling so placement() can read the
                // node counts from logcat.
                if (!cached) so.setSessionLogLevel(ai.onnxruntime.OrtLoggingLevel.ORT_LOGGING_LEVEL_INFO)
            }
            else -> throw IllegalArgumentException("unknown ep $ep")
        }
        val t0 = System.nanoTime()
        // Can throw; callers catch to mark the provider failed. No id is taken until the session
        // exists.
        val s = so.use { env.createSession(load, it) }
        val loadMs = (System.nanoTime() - t0) / 1_000_000
        // The model and opts are stored so run() can rebuild on another provider; halfIo starts
        // empty and cpuSibling fills it.
        val entry = Entry(s, ep, loadMs, cached, null, emptySet(), model, opts)
        // Placement: how much of the graph the QNN EP took; null when unreadable.
        if (ep.startsWith("qnn")) {
            entry.placement = placement(model.name, ep, cached)
        }
        // The id is taken only after a successful load, so failed loads leave no gap in the map.
        val id = ids.getAndIncrement()
        sessions[id] = entry
        return id to entry
    }

    /**
     * How much of the graph the EP runs vs hands to the CPU EP. ORT logs
     * "Number of nodes in the graph: N ... number of nodes supported by
     * QNN: M" — read it from logcat right after session creation and cache
     * it per model, EP and SoC for loads from the context cache.
     */
    private fun placement(name: String, ep: String, fromCache: Boolean): JSONObject? {
        // Stored per model, provider and SoC model, but not per app version.
        val p = ctx.getSharedPreferences("tm-placement", Context.MODE_PRIVATE)
        val key = "${name}|${ep}|${Build.SOC_MODEL}"
        // Context-cache loads log no node counts, so the value stored by the last compile is
        // returned, or null if none.
        if (fromCache) return p.getString(key, null)?.let { JSONObject(it) }
        return try {
            // Dumps and exits (-d) the last 2000 lines of this process's log, which should include
            // the INFO lines just logged by session creation.
            val proc = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-t", "2000", "--pid", android.os.Process.myPid().toString()))
            val text = proc.inputStream.bufferedReader().readText()
            proc.destroy()
            // lastOrNull takes the newest match, so an older session's lines in the same dump are
            // not used.
            val m = Regex("number of nodes in the graph: (\\d+)[^\\n]*?supported by QNN: (\\d+)", RegexOption.IGNORE_CASE)
                .findAll(text).lastOrNull() ?: return null
            // How the supported nodes are split into QNN partitions — more
            // partitions = more QNN<->CPU crossings.
            val parts = Regex("partitions supported by QNN EP: (\\d+)", RegexOption.IGNORE_CASE)
                .findAll(text).lastOrNull()
            // Example: 120 nodes with 90 supported gives onQnn 90, onCpu 30, share 0.75. A count
            // of 0 nodes gives share 0 instead of dividing by zero.
            val n = m.groupValues[1].toInt(); val q = m.groupValues[2].toInt()
            val obj = JSONObject().put("nodes", n).put("onQnn", q).put("onCpu", n - q)
                .put("share", if (n > 0) q.toDouble() / n else 0.0)
                .put("partitions", parts?.groupValues?.get(1)?.toInt() ?: JSONObject.NULL)
            p.edit().putString(key, obj.toString()).apply()
            Log.i("tmnative", "placement $name on $ep: ${q}/${n} nodes on QNN, ${parts?.groupValues?.get(1) ?: "?"} partition(s), the rest on the CPU EP")
            obj
        } catch (e: Exception) { null }
    }

    /** Names of this session's float16 inputs and outputs. */
    fun halfNames(id: Int): Set<String> {
        // Reads the session's own types. A CPU sibling session therefore reports none, while
        // halfIo still lists the model's float16 names.
        val s = sessions[id]!!.session
        return buildMap<String, ai.onnxruntime.NodeInfo> {
            putAll(s.inputInfo); putAll(s.outputInfo)
        }.filterValues { (it.info as? TensorInfo)?.type == OnnxJavaType.FLOAT16 }.keys
    }

    /** True when both sessions have the same input and output names, each
    with the same rank and dtype (float16 on the first side may meet float32
    on the second). */
    fun ioCompatible(a: Int, b: Int): Boolean {
        // Asymmetric: float16 on a with float32 on b passes, but the reverse fails. Only rank is
        // compared, not dimension values.
        val left = sessions[a]!!.session
        val right = sessions[b]!!.session
        fun same(x: Map<String, ai.onnxruntime.NodeInfo>, y: Map<String, ai.onnxruntime.NodeInfo>): Boolean {
            if (x.keys != y.keys) return false
            for ((name, info) in x) {
                val ta = info.info as? TensorInfo
                // The keys were checked equal just above, so this lookup cannot miss.
                val tb = y[name]!!.info as? TensorInfo
                if (ta == null || tb == null || ta.shape.size != tb.shape.size) return false
                if (ta.type != tb.type &&
                    !(ta.type == OnnxJavaType.FLOAT16 && tb.type == OnnxJavaType.FLOAT)
                ) return false
            }
            return true
        }
        return same(left.inputInfo, right.inputInfo) && same(left.outputInfo, right.outputInfo)
    }

    fun io(id: Int): JSONObject {
        val s = sessions[id]!!.session
        fun list(ni: Map<String, ai.onnxruntime.NodeInfo>): JSONArray = JSONArray(ni.map { (name, info) ->
            val t = info.info as? TensorInfo
            JSONObject().put("name", name)
                .put("dtype", t?.type?.let { dt(it) } ?: "other")
                .put("dims", JSONArray(t?.shape?.toList() ?: emptyList<Long>()))
        })
        return JSONObject().put("inputs", list(s.inputInfo)).put("outputs", list(s.outputInfo))
    }

    /**
     * Runs one inference. Tensors are described by
     * {name,dtype,dims,offset,bytes} and packed back-to-back in the
     * returned byte blob. Returns (outputSpecJson, outputBlob).
     */
    fun run(
        id: Int,
        tensors: JSONArray,
        payload: ByteArray,
        wanted: List<String>?,
    ): Pair<JSONObject, ByteArray> {
        // Unknown ids fail as an argument error, which never switches providers.
        val e = sessions[id] ?: throw IllegalArgumentException("no session $id")
        return try {
            runOn(e, tensors, payload, wanted)
        } catch (ex: Exception) {
            // A failed QNN run marks the EP as failed for this model and
            // moves the session id to a fresh session on the next EP.
            // Argument errors don't switch EPs.
            val m = e.model
            val o = e.opts
            // Only QNN sessions that know their model and options are rebuilt. Any other failure,
            // every IllegalArgumentException such as a bad dtype, and a tensor description with a
            // missing field or an offset outside the payload go to the caller.
            if (!e.ep.startsWith("qnn") || m == null || o == null || ex is IllegalArgumentException ||
                ex is JSONException || ex is IndexOutOfBoundsException) throw ex
            markFailed(m, e.ep, "run: ${ex.message}")
            // A failed HTP run also discards its cached context, so the next HTP attempt compiles
            // again.
            if (e.ep == "qnn-htp") ctxFiles(m).forEach { it.delete() }
            // create() registers the new session under a fresh id; that id is removed at once so
            // the session lives only under the caller's id.
            val (_, fresh) = create(m, o, e.cpuAlt).also { sessions.remove(it.first) }
            // Adds the old entry's float16 conversion list to the new one's own (a CPU sibling
            // lists the model's float16 tensors), so callers see the same dtypes after the switch.
            fresh.halfIo = fresh.halfIo + e.halfIo
            fresh.fallback = JSONObject().put("from", e.ep).put("to", fresh.ep)
                .put("reason", ex.message.orEmpty().take(160))
            // The id is repointed before the old session is closed, so the map never holds a
            // closed session.
            sessions[id] = fresh
            e.session.close()
            // The retry is not caught; a second failure reaches the caller.
            runOn(fresh, tensors, payload, wanted)
        }
    }

    private fun runOn(
        e: Entry, tensors: JSONArray, payload: ByteArray, outputs: List<String>?
    ): Pair<JSONObject, ByteArray> {
        // Every input tensor is closed in finally, whether the run succeeds or throws.
        val feeds = HashMap<String, OnnxTensor>()
        try {
            for (i in 0 until tensors.length()) {
                val t = tensors.getJSONObject(i)
                val dims = t.getJSONArray("dims").let { a -> LongArray(a.length()) { a.getLong(it) } }
                // A float16 payload for a tensor the session takes as float32 is widened value by
                // value. The caller's bytes are read as little-endian.
                if (t.getString("name") in e.halfIo && t.getString("dtype") == "float16") {
                    val s = ByteBuffer.wrap(payload, t.getInt("offset"), t.getInt("bytes")).order(ByteOrder.LITTLE_ENDIAN)
                    // Two bytes per half value, four per float: 1024 payload bytes become 512
                    // floats in a 2048-byte direct buffer.
                    val nv = t.getInt("bytes") / 2
                    val fb = ByteBuffer.allocateDirect(nv shl 2).order(ByteOrder.nativeOrder())
                    repeat(nv) { fb.putFloat(android.util.Half.toFloat(s.short)) }
                    fb.rewind()
                    feeds[t.getString("name")] = OnnxTensor.createTensor(env, fb, dims, OnnxJavaType.FLOAT)
                    continue
                }
                // Other tensors are copied unchanged into a direct buffer in native order, with
                // ORT's type from jt.
                val bb = ByteBuffer.allocateDirect(t.getInt("bytes")).order(ByteOrder.nativeOrder())
                bb.put(payload, t.getInt("offset"), t.getInt("bytes")).rewind()
                feeds[t.getString("name")] = OnnxTensor.createTensor(
                    env, bb, dims, jt(t.getString("dtype")))
            }
            val t0 = System.nanoTime()
            // With a list of wanted names only those outputs are computed and returned; null
            // returns all of them.
            val result = if (outputs != null) e.session.run(feeds, outputs.toSet()) else e.session.run(feeds)
            val ms = (System.nanoTime() - t0) / 1e6
            // Smoothed run time of this model on this EP, read by npuChosen().
            e.model?.let { m -> val k = msKey(m, e.ep)
                // Exponential smoothing at 0.3: a stored 10 ms and a new 20 ms run give 13 ms. The
                // first run stores its time as it is.
                val prev = npu.getFloat(k, -1f); npu.edit().putFloat(k, if (prev > 0) prev * 0.7f + ms.toFloat() * 0.3f else ms.toFloat()).apply() }
            result.use { r ->
                val outArr = JSONArray()
                val blob = java.io.ByteArrayOutputStream()
                // Outputs come back in the session result's order and are packed one after
                // another; offset is the blob size before each write.
                for ((name, v) in r) {
                    val t = v as OnnxTensor
                    val src = t.byteBuffer
                    val bytes = ByteArray(src.remaining())
                    src.get(bytes)
                    val dt = dt(t.info.type)
                    // Outputs that are float16 in the model go back as
                    // little-endian float16.
                    val (out, odt) = if (name in e.halfIo && dt == "float32") {
                        val fb = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
                        // One float32 of 4 bytes becomes one half of 2 bytes: 4096 bytes give 1024
                        // values in 2048 bytes.
                        val hb = ByteBuffer.allocate((bytes.size / 4) shl 1).order(ByteOrder.LITTLE_ENDIAN)
                        repeat(bytes.size / 4) { hb.putShort(android.util.Half.toHalf(fb.float)) }
                        hb.array() to "float16"
                    } else bytes to dt
                    outArr.put(JSONObject().put("name", name).put("dtype", odt)
                        .put("dims", JSONArray(t.info.shape.toList()))
                        .put("offset", blob.size()).put("bytes", out.size))
                    blob.write(out)
                }
                val meta = JSONObject().put("tensors", outArr).put("ms", ms).put("ep", e.ep)
                // The fallback note appears in one response only and is then cleared.
                e.fallback?.let { meta.put("fallback", it); e.fallback = null }
                return meta to blob.toByteArray()
            }
        } finally {
            feeds.values.forEach { it.close() }
        }
    }

    /**
     * Unknown ids are ignored, so a second release does nothing.
     */
    fun release(id: Int) {
        sessions.remove(id)?.session?.close()
    }

    /**
     * Returns null for an unknown id, unlike io and pageIo, which throw.
     */
    fun entry(id: Int): Entry? = sessions[id]

    companion object {
        /**
         * Maps the dtype strings of the run() protocol to ORT types. An unknown string is an
         * IllegalArgumentException, which run() never treats as a provider failure.
         */
        fun jt(d: String): OnnxJavaType = when (d) {
            "float32" -> OnnxJavaType.FLOAT
            "float16" -> OnnxJavaType.FLOAT16 // raw half bits; caller decodes
            "int64" -> OnnxJavaType.INT64
            "int32" -> OnnxJavaType.INT32
            "uint8" -> OnnxJavaType.UINT8
            "int8" -> OnnxJavaType.INT8
            "bool" -> OnnxJavaType.BOOL
            else -> throw IllegalArgumentException("dtype $d")
        }

        /**
         * Reverse of jt for the listed types; any other ORT type is reported by its lowercased
         * enum name.
         */
        fun dt(t: OnnxJavaType): String = when (t) {
            OnnxJavaType.FLOAT -> "float32"
            OnnxJavaType.FLOAT16 -> "float16"
            OnnxJavaType.INT64 -> "int64"
            OnnxJavaType.INT32 -> "int32"
            OnnxJavaType.UINT8 -> "uint8"
            OnnxJavaType.INT8 -> "int8"
            OnnxJavaType.BOOL -> "bool"
            else -> t.name.lowercase()
        }
    }
}
