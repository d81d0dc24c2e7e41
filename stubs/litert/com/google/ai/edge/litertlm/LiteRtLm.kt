/*
 * Stand-in for LiteRT-LM (com.google.ai.edge.litertlm), which no registry here serves: only the
 * members that LiteRtEngine and BenchRunner call. This machine has no GPU or NPU, so only the CPU
 * backend initializes. A conversation is a plain stand-in for a model: on its own thread it
 * streams the sent text back word by word, at most the engine's token limit, then calls onDone;
 * cancelProcess ends it with onError(CancellationException). benchmark reads the model file in
 * prompt and generation steps and reports the times it measured.
 */
package com.google.ai.edge.litertlm

import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

sealed class Backend {
    class CPU(val threads: Int = 4, val libDir: String? = null) : Backend()
    class GPU : Backend()
    class NPU(val libDir: String) : Backend()
}

sealed class Content {
    class Text(val text: String) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String) = Contents(listOf(Content.Text(text)))
    }
}

class Message private constructor(val role: String, val contents: Contents) {
    companion object {
        fun user(text: String) = Message("user", Contents.of(text))
        fun model(text: String) = Message("model", Contents.of(text))
    }
}

interface MessageCallback {
    fun onMessage(message: Message)
    fun onDone()
    fun onError(throwable: Throwable)
}

class SamplerConfig(val topK: Int, val topP: Double, val temperature: Double, val seed: Int = 0)

class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<Any> = emptyList(),
    val samplerConfig: SamplerConfig? = null,
)

class EngineConfig(
    val modelPath: String,
    val backend: Backend,
    val visionBackend: Backend? = null,
    val audioBackend: Backend? = null,
    val maxTokens: Int? = null,
    val extra: Any? = null,
    val cacheDir: String? = null,
)

private fun checkBackend(b: Backend) {
    if (b !is Backend.CPU) throw IllegalStateException(
        "${b.javaClass.simpleName} backend is not available on this machine (CPU only)")
}

private fun readModel(path: String): Long {
    val f = File(path)
    if (!f.isFile) throw FileNotFoundException("model file not found: $path")
    return f.readBytes().size.toLong()
}

class Engine(val config: EngineConfig) : AutoCloseable {
    private var ready = false

    fun initialize() {
        checkBackend(config.backend)
        readModel(config.modelPath)
        ready = true
    }

    fun createConversation(cfg: ConversationConfig): Conversation {
        check(ready) { "engine not initialized" }
        return Conversation(config.maxTokens ?: 4096)
    }

    override fun close() { ready = false }
}

class Conversation(private val maxTokens: Int) : AutoCloseable {
    @Volatile private var cancelled = false

    fun sendMessageAsync(text: String, callback: MessageCallback) {
        Thread({
            val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.take(maxTokens)
            for ((i, w) in words.withIndex()) {
                if (cancelled) { callback.onError(CancellationException("cancelled")); return@Thread }
                callback.onMessage(Message.model(if (i == 0) w else " $w"))
                Thread.sleep(5)
            }
            if (cancelled) callback.onError(CancellationException("cancelled")) else callback.onDone()
        }, "litertlm-conversation").start()
    }

    fun cancelProcess() { cancelled = true }

    override fun close() { cancelled = true }
}

class BenchmarkInfo(
    val initTimeInSecond: Double,
    val timeToFirstTokenInSecond: Double,
    val lastPrefillTokenCount: Int,
    val lastDecodeTokenCount: Int,
    val lastPrefillTokensPerSecond: Double,
    val lastDecodeTokensPerSecond: Double,
)

/** Times an initialization (the model read whole), nPrompt prefill steps and nGen decode steps,
 *  each step reading one slice of the model file. */
fun benchmark(path: String, backend: Backend, visionBackend: Backend?, audioBackend: Backend?,
              nPrompt: Int, nGen: Int, cacheDir: String?): BenchmarkInfo {
    val t0 = System.nanoTime()
    checkBackend(backend)
    val size = readModel(path)
    val t1 = System.nanoTime()
    val buf = ByteArray(4096)
    var sum = 0L
    RandomAccessFile(path, "r").use { f ->
        fun step(i: Int) {
            f.seek((i.toLong() * buf.size) % size.coerceAtLeast(1))
            val n = f.read(buf)
            for (k in 0 until n) sum += buf[k]
        }
        for (i in 0 until nPrompt) step(i)
        val t2 = System.nanoTime()
        for (i in 0 until nGen) step(nPrompt + i)
        val t3 = System.nanoTime()
        val prefillS = ((t2 - t1) / 1e9).coerceAtLeast(1e-9)
        val decodeS = ((t3 - t2) / 1e9).coerceAtLeast(1e-9)
        return BenchmarkInfo((t1 - t0) / 1e9, prefillS + decodeS / nGen.coerceAtLeast(1),
            nPrompt, nGen, nPrompt / prefillS, nGen / decodeS)
    }
}
