/*
 * Chooses how many model layers llama.cpp offloads to the GPU. tune returns the stored plan for
 * this exact file if one exists, otherwise a plan borrowed from the same size class, and otherwise
 * measures the candidates by loading and benchmarking each one through LlamaEngine. Each measured
 * result is written to the "tm-tune" preferences under an exact key and a size-class key, which
 * cached and fromClass later read.
 */
package com.elrolix.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * Device-measured GPU offload tuning. The model is loaded at several candidate GPU layer
 * counts and a fixed prompt is benchmarked at each; the count with the shortest estimated
 * turn (300-token prompt, 200-token reply) is cached per (model file + SoC + app version),
 * and per size class for transfer to other models.
 *
 * The candidates are L+1 (the whole model), 3/4, 1/2 and 1/4 of the layers and 0 when the
 * device has more than twice the file size available; otherwise only 0.
 */
object LlmTuner {
    /**
     * ngl is the GPU layer count to load with, layers is the model's layer count (0 when it was
     * not measured), flash turns flash attention on, and tuned is the stored record.
     */
    data class Plan(val ngl: Int, val layers: Int, val flash: Boolean, val tuned: JSONObject?)

    /**
     * A fixed text, so every candidate is timed on the same input.
     */
    private const val PROMPT = "The old lighthouse stood at the edge of the cliff, its white paint peeling after decades of salt wind and winter storms. Every evening the keeper climbed the spiral staircase, one hundred and twelve steps, to light the lamp and wind the clockwork that turned the great lens. Ships far out at sea saw the beam sweep across the water and knew where the rocks were."

    /**
     * The key includes the app version code, so an update makes earlier exact-match plans miss.
     */
    private fun key(ctx: Context, m: File): String =
        "v2|${m.name}|${Build.SOC_MODEL}|${ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode}"

    // Coarse file-size bucket so a measured plan can transfer to models of similar size.
    private fun sizeClass(m: File): String {
        val b = m.length()
        // Ranges are checked in order, so the shared lower bound of 0 still gives distinct
        // buckets; for example, 1.5e9 bytes misses s and lands in m.
        return when (b) {
            in 0..800_000_000L -> "s"
            in 0..2_000_000_000L -> "m"
            in 0..4_500_000_000L -> "l"
            else -> "xl"
        }
    }

    private fun classKey(ctx: Context, m: File) =
        "cls|${sizeClass(m)}|${Build.SOC_MODEL}|${ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode}"

    /** A plan transferred from a same-size-class model's measurement, used only when that
     *  model ran all on CPU or all on GPU. */
    private fun fromClass(ctx: Context, m: File): Plan? {
        val rec = ctx.getSharedPreferences("tm-tune", 0).getString(classKey(ctx, m), null)
            ?: return null
        val c = JSONObject(rec)
        // Only a share of exactly 0.0 or 1.0 transfers; a partial share, or a missing field read
        // as -1.0, returns null.
        val frac = c.optDouble("gpuShare", -1.0)
        // 99 stands for offloading every layer; layers stays 0 in the plan because this model was
        // never loaded.
        val ngl = when (frac) { 0.0 -> 0; 1.0 -> 99; else -> return null }
        // Copied, so adding from does not touch the parsed record.
        val tuned = JSONObject(c.toString())
            .put("from", "size class ${sizeClass(m)} (${c.optString("model")})")
        Log.i("tmnative", "tune ${m.name}: size class ${sizeClass(m)} -> ngl $ngl (measured on ${c.optString("model")})")
        // Flash attention is on only for the all-CPU plan, the same rule the sweep uses.
        return Plan(ngl, 0, ngl == 0, tuned)
    }

    /** Cached plan, if this (file, SoC, version) was tuned before. */
    fun cached(ctx: Context, m: File): Plan? {
        val raw = ctx.getSharedPreferences("tm-tune", 0).getString(key(ctx, m), null) ?: return null
        val j = JSONObject(raw)
        // getInt and getBoolean throw if a stored record lacks one of these fields.
        return Plan(j.getInt("ngl"), j.getInt("layers"), j.getBoolean("flash"), j)
    }

    /** The cached or size-class plan, else run the sweep now; [onStep] reports each
     *  candidate as "ngl candidate/layers". */
    fun tune(ctx: Context, m: File, threads: Int, nctx: Int, onStep: (String) -> Unit): Plan {
        // An exact match wins over a size-class match, which wins over a new sweep.
        cached(ctx, m)?.let { return it }
        fromClass(ctx, m)?.let { return it }
        val mi = ActivityManager.MemoryInfo()
        ctx.getSystemService(ActivityManager::class.java).getMemoryInfo(mi)
        // Candidates other than 0 are tried only when available memory exceeds twice the file
        // size; for example, a 2 GB file needs more than 4 GB free.
        val fits = mi.availMem > m.length() * 2
        // One CPU load just to read the layer count.
        require(LlamaEngine.nLoad(m.path, 0, 512, threads, 512, true) == 0) { "load failed" }
        val layers = LlamaEngine.nLayers()
        LlamaEngine.nUnload()
        val candidates = if (fits)
            // For 32 layers this gives 33, 24, 16, 8, 0, where 33 is the whole model; distinct
            // drops repeats, so 2 layers give 3, 1, 1, 0, 0, which becomes 3, 1, 0.
            listOf(layers + 1, layers * 3 / 4, layers / 2, layers / 4, 0).distinct()
        else listOf(0)
        // Starts at ngl 0 with an effectively infinite time, so if every load fails the plan is
        // all-CPU.
        var best = Pair(0, Double.MAX_VALUE)
        val cand = JSONObject()
        for (n in candidates) {
            onStep("ngl $n/$layers")
            val flash = n == 0
            // The context is capped at 1024 for the bench; a failed load is recorded and skipped.
            if (LlamaEngine.nLoad(m.path, n, nctx.coerceAtMost(1024), threads, 512, flash) != 0) {
                cand.put("$n", "load failed"); continue
            }
            // Asks for a 64-token prefill and 16 generated tokens and parses the four reply
            // numbers in the order documented on nPromptBench.
            val p = LlamaEngine.nPromptBench(PROMPT, 64, 16)
                .split(",").map { it.toDouble() }
            LlamaEngine.nUnload()
            // Token counts and milliseconds become tokens per second; for example, 64 tokens in
            // 400 ms gives 160 tok/s.
            val ppTokS = p[0] / p[1] * 1000.0
            val tgTokS = p[2] / p[3] * 1000.0
            // Estimated seconds for a 300-token prompt and a 200-token reply.
            val turn = 300.0 / ppTokS + 200.0 / tgTokS
            cand.put("$n", JSONObject()
                .put("prefillTokS", ppTokS).put("decodeTokS", tgTokS).put("turnS", turn))
            // For example, 160 tok/s prefill and 10 tok/s decode give 300/160 + 200/10 = 21.875 s.
            // The lowest turn time wins, and the earlier candidate keeps a tie.
            if (turn < best.second) best = Pair(n, turn)
        }
        // gpuShare is capped at 1.0, so the L+1 candidate counts as fully on GPU; ngl 16 of 32
        // gives 0.5, which fromClass will not transfer.
        val plan = JSONObject().put("ngl", best.first).put("layers", layers).put("flash", best.first == 0)
            .put("candidates", cand)
            // Fraction of layers offloaded; what a size-class transfer reads.
            .put("gpuShare", if (layers > 0) best.first.coerceAtMost(layers).toDouble() / layers else 0.0)
        // Both keys are written in one edit, and the class record also names the model so a
        // transfer can report its source; apply writes asynchronously.
        ctx.getSharedPreferences("tm-tune", 0).edit()
            .putString(key(ctx, m), plan.toString())
            .putString(classKey(ctx, m), JSONObject(plan.toString()).put("model", m.name).toString())
            .apply()
        Log.i("tmnative", "tune ${m.name}: $plan")
        return Plan(best.first, layers, best.first == 0, plan)
    }
}
