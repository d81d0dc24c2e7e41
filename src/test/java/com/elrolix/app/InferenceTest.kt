/*
 * Checks the bridge's inference ops end to end under Robolectric: probe, ONNX Runtime sessions,
 * llama.cpp loading with its tuning record, streamed chats, the bench, aborts and the LiteRT-LM
 * route. Helpers build little-endian float32 and float16 payloads and a one-tensor descriptor.
 * They also build chat requests, and join a request's streamed delta events into text. The stub
 * models make the expected values exact: the seg models return the input negated, and a chat reply
 * echoes its words with one completion token per word.
 */
package com.elrolix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.util.Half
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InferenceTest {
    /**
     * Each float takes 4 little-endian bytes, so floats(1.5f, -2f, 0.25f) is 12 bytes.
     */
    private fun floats(vararg v: Float) = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array()
    /**
     * Each value is converted by Half.toHalf into 2 little-endian bytes, so three values make 6
     * bytes.
     */
    private fun halves(vararg v: Float) = ByteBuffer.allocate(v.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putShort(Half.toHalf(it)) } }.array()
    /**
     * Describes one input "x" of shape [1,3,1,1] that covers the whole payload from offset 0; run
     * passes the payload's size as bytes.
     */
    private fun tensor(dtype: String, bytes: Int) = JSONArray().put(JSONObject().put("name", "x").put("dtype", dtype)
        .put("dims", JSONArray(listOf(1, 3, 1, 1))).put("offset", 0).put("bytes", bytes))
    /**
     * words(3) is "w1 w2 w3".
     */
    private fun words(n: Int) = (1..n).joinToString(" ") { "w$it" }
    private fun chat(text: String, params: JSONObject = JSONObject()) = JSONObject().put("op", "llm.chat").put("params", params)
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", text)))
    /**
     * Page keeps replies in arrival order, so the joined text is the reply as streamed.
     */
    private fun deltas(page: Page, id: Int) = page.of(id).filter { it.h.optString("event") == "delta" }.joinToString("") { it.h.getString("text") }

    @Test
    fun probeNamesWhatThisMachineHas() {
        val p = Page(Host.start()).call("""{"op":"probe"}""").h
        assertEquals("CPU", p.getString("llm"))
        // On this machine the only provider listed is CPU.
        assertEquals("[\"CPU\"]", p.getJSONObject("ort").getJSONArray("providers").toString())
        assertTrue(p.getLong("ramBytes") > 0)
    }

    @Test
    fun ortRunsOnTheCpuFallsBackFromQnnAndTakesFloat16ThroughItsSibling() {
        val page = Page(Host.start())
        fun create(sha: String, ep: String) = page.call(JSONObject().put("op", "ort.create").put("sha256", sha)
            .put("opts", JSONObject().put("ep", ep))).h
        fun run(sid: Int, dtype: String, payload: ByteArray) = page.call(JSONObject().put("op", "ort.run").put("sid", sid)
            .put("tensors", tensor(dtype, payload.size)), payload)

        val cpu = create(Files.SEG, "cpu").getInt("sid")
        val out = run(cpu, "float32", floats(1.5f, -2f, 0.25f))
        assertArrayEquals(floats(-1.5f, 2f, -0.25f), out.payload)
        assertFalse(out.h.has("fallback"))

        // qnn-gpu is asked for, yet the session comes back on cpu, and the failed attempt is
        // listed by ort.fails under a key that starts "<sha>-seg.onnx|qnn-gpu|".
        val qnn = create(Files.SEG, "qnn-gpu")
        assertEquals("cpu", qnn.getString("ep"))
        assertTrue(page.call("""{"op":"ort.fails"}""").h.getJSONObject("fails").keys().asSequence()
            .any { it.startsWith("${Files.SEG}-seg.onnx|qnn-gpu|") })
        val first = run(qnn.getInt("sid"), "float32", floats(1f, 2f, 3f))
        // Only the first run reports the fallback; the second run has none.
        assertEquals("qnn-gpu", first.h.getJSONObject("fallback").getString("from"))
        assertFalse(run(qnn.getInt("sid"), "float32", floats(1f, 2f, 3f)).h.has("fallback"))

        val half = create(Files.SEG16, "cpu")
        // The sibling seg16 model reports its input as float16.
        assertEquals("float16", half.getJSONObject("io").getJSONArray("inputs").getJSONObject(0).getString("dtype"))
        val h = run(half.getInt("sid"), "float16", halves(0.5f, -1f, 4f))
        assertEquals("float16", h.h.getJSONArray("tensors").getJSONObject(0).getString("dtype"))
        // Float16 output is negated too and stays in float16.
        assertArrayEquals(halves(-0.5f, 1f, -4f), h.payload)

        // Asking for auto fails with an error that names XNNPACK.
        assertTrue(create(Files.SEG, "auto").getString("error").contains("XNNPACK"))
        page.call(JSONObject().put("op", "ort.release").put("sid", cpu))
        // After release, the old sid gives "no session <sid>".
        assertEquals("no session $cpu", run(cpu, "float32", floats(1f, 2f, 3f)).h.getString("error"))
    }

    @Test
    fun llamaLoadTunesOnceAndChatsUnderATaskNotification() {
        val page = Page(Host.start())
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val load = JSONObject().put("op", "llm.load").put("modelId", "tiny-llm").put("sha256", Files.GGUF)
        // post writes an id into the object it gets, so each load sends a fresh copy. Reusing load
        // would resend the first id, and await would return the first load's reply.
        val id = page.post(JSONObject(load.toString()))
        val r = page.await(id).h
        assertEquals("llama.cpp CPU, 4 threads", r.getString("engine"))
        assertEquals(8, r.getInt("layers"))
        val tune = r.getJSONObject("tune")
        // The candidate keyed "9" failed to load, and the tuning settles on ngl 0 after five
        // tune-stage events.
        assertEquals("load failed", tune.getJSONObject("candidates").getString("9"))
        assertEquals(0, tune.getInt("ngl"))
        assertEquals(5, page.of(id).count { it.h.optString("stage") == "tune" })
        // The record is kept, shown by hybrid.plans and reused by the next load.
        assertTrue(page.call("""{"op":"hybrid.plans"}""").h.getJSONObject("llm").keys().asSequence().any { it.contains("tiny.gguf") })
        val again = page.post(JSONObject(load.toString()))
        assertEquals(0, page.await(again).h.getInt("ngl"))
        // The second load reuses the record: same ngl, and no tune-stage events.
        assertEquals(0, page.of(again).count { it.h.optString("stage") == "tune" })

        val nm = Host.app.getSystemService(NotificationManager::class.java)!!
        val c = page.post(chat(words(60)))
        // While the chat runs, notification 12288 carries the "Writing a reply…" title; it is gone
        // once the chat ends.
        assertTrue(Host.until(10) { shadowOf(nm).getNotification(12288)?.extras?.getString(Notification.EXTRA_TITLE) == "Writing a reply…" })
        val done = page.await(c).h
        assertEquals(words(60), deltas(page, c))
        assertEquals("stop", done.getString("finish_reason"))
        assertEquals(60, done.getJSONObject("usage").getInt("completion_tokens"))
        assertTrue(Host.until(5) { shadowOf(nm).getNotification(12288) == null })

        // max_tokens 5 stops the 20-word reply after "w1 … w5" with finish_reason "length".
        val capped = page.post(chat(words(20), JSONObject().put("max_tokens", 5)))
        assertEquals("length", page.await(capped).h.getString("finish_reason"))
        assertEquals(words(5), deltas(page, capped))

        // One repetition of a 32-token prompt and 8 generated tokens must give positive pp and tg
        // rates.
        val bench = page.call("""{"op":"llm.bench","pp":32,"tg":8,"reps":1}""").h
        assertTrue(bench.getDouble("pp") > 0 && bench.getDouble("tg") > 0)
    }

    @Test
    fun anAbortStopsEitherEngineMidChat() {
        val page = Page(Host.start())
        page.call(JSONObject().put("op", "llm.load").put("modelId", "tiny-llm").put("sha256", Files.GGUF))
        for (engine in listOf("llama.cpp", "LiteRT-LM")) {
            val c = page.post(chat(words(300)))
            // Waiting for some streamed text makes the abort land mid-reply rather than before it
            // starts.
            assertTrue(Host.until(20) { deltas(page, c).isNotEmpty() })
            page.call("""{"op":"llm.abort"}""")
            val r = page.await(c).h
            // The engine is the assertion's message, so a failure names the round.
            assertEquals(engine, "abort", r.getString("finish_reason"))
            // Fewer than 300 tokens shows the reply stopped early.
            assertTrue(engine, r.getJSONObject("usage").getInt("completion_tokens") < 300)
            // The LiteRT-LM route for the second round.
            page.call(JSONObject().put("op", "llm.load").put("modelId", "tiny-lm"))
        }
    }

    @Test
    fun theLiteRtRouteLoadsChatsAndUnloads() {
        val page = Page(Host.start())
        // The second load reads the catalog from its cache.
        for (round in 1..2) {
            val r = page.call(JSONObject().put("op", "llm.load").put("modelId", "tiny-lm")).h
            assertEquals("LiteRT-LM CPU, 5 threads", r.optString("engine"))
        }
        val c = page.post(JSONObject(chat("hello there litert friend").toString()).apply {
            // put(0, …) replaces the user message with a system message, and the user message is
            // then appended after it.
            getJSONArray("messages").put(0, JSONObject().put("role", "system").put("content", "be brief"))
                .put(JSONObject().put("role", "user").put("content", "hello there litert friend")) })
        val done = page.await(c).h
        // Only the user's words come back, not the system text.
        assertEquals("hello there litert friend", deltas(page, c))
        assertEquals("eos", done.getString("finish_reason"))
        assertEquals(4, done.getJSONObject("usage").getInt("completion_tokens"))
        assertTrue(page.call("""{"op":"llm.unload"}""").h.getBoolean("ok"))
        val after = page.call(chat("anyone there")).h
        // After unload, a chat must end with either an error field or finish_reason "error"; the
        // reply is the message on failure.
        assertTrue(after.toString(), after.has("error") || after.getString("finish_reason") == "error")
    }
}
