/*
 * Wraps a single LiteRT-LM engine: load replaces any earlier engine, and chat opens a fresh
 * conversation for each turn, streams text pieces to a callback and blocks until the library
 * reports done or error. The conversation sits in a shared field only while a turn runs, so abort,
 * called from another thread, can cancel it. load and unload lock the object, but chat and abort
 * do not.
 */
package com.elrolix.app

import android.content.Context
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

/**
 * LiteRT-LM in-process: holds the one loaded engine and its live conversation. load and
 * unload are synchronized; chat returns the piece count and a finish tag.
 */
object LiteRtEngine {
    @Volatile private var engine: Engine? = null
    /**
     * Set only for the length of one chat turn; abort reads it to cancel.
     */
    @Volatile private var conv: Conversation? = null

    /** The loaded model path, or null. */
    @Volatile var loaded: String? = null

    @Synchronized
    fun load(ctx: Context, path: String, gpu: Boolean, maxTokens: Int): String {
        // Closes the previous engine first, so only one model is held at a time.
        unload()
        val cache = ctx.cacheDir.path
        // GPU selects the GPU backend, otherwise a five-thread CPU backend; the max token count
        // and the app's cache directory are passed through positionally.
        val newEngine = Engine(EngineConfig(
            path,
            if (gpu) Backend.GPU() else Backend.CPU(5),
            null,
            null,
            maxTokens,
            null,
            cache,
        ))
        // engine and loaded are assigned only after initialize returns, so a throwing initialize
        // leaves both null after the unload above.
        newEngine.initialize()
        engine = newEngine
        loaded = path
        return if (gpu) "LiteRT-LM GPU" else "LiteRT-LM CPU, 5 threads"
    }

    @Synchronized
    fun unload() {
        // The conversation is closed before the engine that created it.
        conv?.close(); conv = null
        engine?.close(); engine = null
        loaded = null
    }

    /** Cancels the in-flight generation, if any. */
    fun abort() { conv?.cancelProcess() }

    /**
     * Runs one turn: the last message is the one sent, system messages become the system
     * instruction and the other earlier messages seed the conversation. Returns
     * (pieceCount, finish) where finish is "eos" or "abort".
     */
    fun chat(
        roles: Array<String>,
        contents: Array<String>,
        temp: Double,
        topP: Double,
        topK: Int,
        onPiece: (String) -> Unit,
    ): Pair<Int, String> {
        val e = engine ?: error("no LiteRT-LM model loaded")
        val last = contents.size - 1
        // Every system message, wherever it sits, is joined with newlines; for example, two system
        // entries "a" and "b" give "a\nb".
        val systemText = roles.indices.filter { roles[it] == "system" }.joinToString("\n") { contents[it] }
        // Only indices before the last one are seeded, because the last message is the one sent;
        // any role other than assistant becomes a user message.
        val history = (0..<last).filter { roles[it] != "system" }.map {
            if (roles[it] == "assistant") Message.model(contents[it]) else Message.user(contents[it])
        }
        // A temperature of 0 or less forces greedy decoding with topK 1, topP 1.0 and temperature
        // 0; otherwise topK is clamped to 1..64, so 100 becomes 64 and 0 becomes 1.
        val sampler = SamplerConfig(
            topK = if (temp <= 0.0) 1 else topK.coerceAtLeast(1).coerceAtMost(64),
            topP = if (temp <= 0.0) 1.0 else topP,
            temperature = if (temp <= 0.0) 0.0 else temp,
            seed = 0,
        )
        // An empty system text gives no system instruction at all.
        val cfg = ConversationConfig(
            if (systemText.isEmpty()) null else Contents.of(systemText),
            history,
            emptyList(),
            sampler,
        )
        // Each call builds a new conversation, so context comes only from the history in the
        // config, never from an earlier turn.
        val c = e.createConversation(cfg)
        conv = c
        var pieces = 0
        var error: Throwable? = null
        // The callback fires asynchronously; the latch makes chat block until onDone or onError
        // counts it down.
        val done = CountDownLatch(1)
        // The conversation is closed and dropped however the wait ends, interrupted or not.
        try {
            c.sendMessageAsync(contents[last], object : MessageCallback {
                override fun onMessage(message: Message) {
                    val piece = message.contents.contents
                        .filterIsInstance<Content.Text>().joinToString("") { it.text }
                    // The text contents of each message are joined into one piece; empty pieces
                    // are neither counted nor passed on.
                    if (piece.isNotEmpty()) { pieces++; onPiece(piece) }
                }
                override fun onDone() { done.countDown() }
                override fun onError(throwable: Throwable) { error = throwable; done.countDown() }
            })
            done.await()
        } finally {
            c.close()
            conv = null
        }
        // Copied to a local val because the captured var cannot be smart-cast.
        val err = error
        // A cancellation, matched by type or by a message containing "cancel" in any case, returns
        // "abort" with the count of pieces streamed so far; any other error is rethrown after the
        // conversation is closed.
        return pieces to if (err == null) "eos" else if (
            err is CancellationException || err.message?.contains("cancel", true) == true
        ) "abort" else throw err
    }
}
