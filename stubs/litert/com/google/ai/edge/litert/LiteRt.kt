/*
 * Stand-in for LiteRT (com.google.ai.edge.litert), which no registry here serves: only the members
 * that BenchRunner calls. This machine has no GPU or NPU, so the environment offers the CPU alone.
 * A compiled model reads its file, and running it is a plain identity: each output buffer holds
 * what its input buffer holds.
 */
package com.google.ai.edge.litert

import android.content.Context
import java.io.File
import java.io.FileNotFoundException

enum class Accelerator { CPU, GPU, NPU }

class Environment private constructor(val availableAccelerators: Set<Accelerator>) {
    companion object {
        /** CPU only: this machine has neither GPU nor NPU. */
        fun create(ctx: Context): Environment = Environment(setOf(Accelerator.CPU))
    }
}

class TensorBuffer : AutoCloseable {
    private var data = FloatArray(0)
    fun writeFloat(values: FloatArray) { data = values.copyOf() }
    fun readFloat(): FloatArray = data.copyOf()
    override fun close() { data = FloatArray(0) }
}

class CompiledModel private constructor(val bytes: Long, val accelerator: Accelerator) : AutoCloseable {
    class Options(val accelerator: Accelerator) {
        var fallbackToCpu = true
            private set
        fun disableAutoFallbackToCpu() { fallbackToCpu = false }
    }

    fun createInputBuffers(): List<TensorBuffer> = listOf(TensorBuffer())
    fun createOutputBuffers(): List<TensorBuffer> = listOf(TensorBuffer())

    /** Identity: output i takes input i's values. */
    fun run(inputs: List<TensorBuffer>, outputs: List<TensorBuffer>) {
        for (i in outputs.indices) outputs[i].writeFloat(inputs[i].readFloat())
    }

    override fun close() {}

    companion object {
        fun create(path: String, options: Options, env: Environment): CompiledModel {
            val f = File(path)
            if (!f.isFile) throw FileNotFoundException("model file not found: $path")
            // Reads the whole model, as loading one would.
            val n = f.readBytes().size.toLong()
            val acc = when {
                options.accelerator in env.availableAccelerators -> options.accelerator
                options.fallbackToCpu -> Accelerator.CPU
                else -> throw IllegalStateException("accelerator ${options.accelerator} is not available on this machine (CPU only)")
            }
            return CompiledModel(n, acc)
        }
    }
}
