/*
 * Kotlin face of a JNI library: init loads the native library once and points the OpenCL kernel
 * cache at app storage beforehand, and the external functions call into that library. nLayers,
 * nPromptBench and nChat work on the model that nLoad loaded, which is the order LlmTuner follows.
 */
package com.elrolix.app

import android.content.Context
import android.system.Os
import java.io.File

/**
 * llama.cpp in-process through JNI. One loaded model at a time; nChat streams tokens to
 * the sink.
 */
object LlamaEngine {
    /**
     * Receives each generated text piece that nChat streams.
     */
    fun interface Sink {
        fun onToken(piece: String)
    }

    /** The loaded model path, or null. */
    @Volatile
    var loaded: String? = null

    @Volatile
    private var inited = false

    /** Idempotent: loads the native library once. */
    fun init(ctx: Context) {
        // The flag is set only after nInit returns, so a throwing load leaves init able to run
        // again.
        if (inited) return
        // App-private disk cache for compiled OpenCL kernels.
        File(ctx.codeCacheDir, "cl-cache").apply { mkdirs() }
            .also { Os.setenv("GGML_OPENCL_KERNEL_CACHE_DIR", it.absolutePath, true) }
        // The environment variable is set first, so it is already in place when the native library
        // loads.
        System.loadLibrary("tmllm")
        // Hands the app's native library directory to the native side.
        nInit(ctx.applicationInfo.nativeLibraryDir)
        inited = true
    }

    @JvmStatic external fun nInit(libDir: String)
    @JvmStatic external fun nDevices(): String
    /** Returns 0 on success. */
    @JvmStatic external fun nLoad(path: String, nGpuLayers: Int, nCtx: Int, nThreads: Int, nBatch: Int, flashAttn: Boolean): Int
    @JvmStatic external fun nUnload()
    @JvmStatic external fun nBench(pp: Int, tg: Int, reps: Int): String
    /** Four comma-separated numbers: prefill tokens, prefill ms, decode tokens, decode ms. */
    @JvmStatic external fun nPromptBench(text: String, nPrompt: Int, nGen: Int): String
    /** The loaded model's layer count. */
    @JvmStatic external fun nLayers(): Int
    @JvmStatic external fun nChat(roles: Array<String>, contents: Array<String>, thinking: Boolean, maxTokens: Int, temp: Float, topP: Float, topK: Int, minP: Float, repeatPenalty: Float, seed: Int, sink: Sink): String
    @JvmStatic external fun nAbort()
}
