/*
 * Drives the store ops of the bridge against files put in place by model.ensure and by hand:
 * store.list, store.parts, store.plan, store.remove and routes. The tests check how complete and
 * partial files are reported and which engine a plan picks. They also check that a file marked
 * busy in ModelStore cannot be removed.
 */
package com.elrolix.app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun storeListsPlansAndRemovesFiles() {
        val page = Page(Host.start())
        page.call(JSONObject().put("op", "model.ensure").put("sha256", Files.PACK))
        // A partial download of another file, with its part log beside it.
        val part = File(Files.stored(Files.SEG16).path + ".part").apply { writeBytes(Files.served("models/demo-seg/seg_fp16.onnx").copyOf(50)) }
        PartLog.add(part, 0)
        val list = page.call("""{"op":"store.list"}""").h.getJSONArray("files")
        val byFile = (0 until list.length()).associate { list.getJSONObject(it).let { f -> f.getString("file") to f } }
        assertEquals(setOf("weights.bin", "seg_fp16.onnx"), byFile.keys)
        assertTrue(byFile.getValue("weights.bin").getBoolean("complete"))
        assertEquals(JSONArray().put("demo-pack").toString(), byFile.getValue("weights.bin").getJSONArray("models").toString())
        assertFalse(byFile.getValue("seg_fp16.onnx").getBoolean("complete"))
        // have is the number of bytes on disk for the partial file: 50 here.
        assertEquals(50, byFile.getValue("seg_fp16.onnx").getInt("have"))

        val keys = page.call(JSONObject().put("op", "store.parts").put("sha256", Files.PACK)).h.getJSONArray("keys")
        // The keys come in part order, so index 2 is the p2 path.
        assertEquals("models/demo-pack/weights.bin.p2", keys.getString(2))

        fun plan(h: String) = page.call(JSONObject(h).put("op", "store.plan")).h
        // SEG16 is sent in upper case, but its state is read under the lower-case key, so digests
        // are matched without regard to case.
        val seg = plan("""{"modelId":"demo-seg","sha256s":["${Files.SEG16.uppercase()}","${Files.SEG}"]}""")
        assertEquals("ort", seg.getString("engine"))
        // SEG16 is partial because a .part file exists; SEG has no file at all, so it is "none".
        assertEquals("partial", seg.getJSONObject("files").getJSONObject(Files.SEG16).getString("state"))
        assertEquals("none", seg.getJSONObject("files").getJSONObject(Files.SEG).getString("state"))
        val pack = plan("""{"modelId":"demo-pack","sha256s":["${Files.PACK}","${"9".repeat(64)}"]}""")
        assertEquals("page", pack.getString("engine"))
        assertEquals("complete", pack.getJSONObject("files").getJSONObject(Files.PACK).getString("state"))
        // A digest that no model lists is reported as unknown, not as none.
        assertEquals("unknown", pack.getJSONObject("files").getJSONObject("9".repeat(64)).getString("state"))
        assertEquals("llm", plan("""{"modelId":"tiny-llm","sha256s":["${Files.GGUF}"]}""").getString("engine"))
        // The page's mode "off" sends everything back to the page.
        assertEquals("page", plan("""{"mode":"off","modelId":"tiny-llm","sha256s":["${Files.GGUF}"]}""").getString("engine"))

        // While a digest is in busy, store.remove refuses it.
        ModelStore.busy.add(Files.SEG16)
        assertEquals("this model file is being written",
            page.call(JSONObject().put("op", "store.remove").put("sha256", Files.SEG16)).h.getString("error"))
        ModelStore.busy.remove(Files.SEG16)
        // 2 counts the .part file and the part log beside it.
        assertEquals(2, page.call(JSONObject().put("op", "store.remove").put("sha256", Files.SEG16)).h.getInt("removed"))
        // The upper-case digest still removes the single complete file.
        assertEquals(1, page.call(JSONObject().put("op", "store.remove").put("sha256", Files.PACK.uppercase())).h.getInt("removed"))
        assertEquals(0, page.call("""{"op":"store.list"}""").h.getJSONArray("files").length())
    }

    @Test
    fun routesShowTheCatalog() {
        val page = Page(Host.start())
        val r = page.call("""{"op":"routes"}""").h
        // lm.models maps each model to its engine, gguf maps a model id to its file digest, and
        // hidden lists models the app will not serve.
        assertEquals("litert", r.getJSONObject("lm").getJSONObject("models").getJSONObject("tiny-lm").getString("engine"))
        assertEquals(Files.GGUF, r.getJSONObject("gguf").getString("tiny-llm"))
        assertEquals(listOf("demo-hidden"), (0 until r.getJSONArray("hidden").length()).map { r.getJSONArray("hidden").getString(it) })
        assertTrue(r.getBoolean("store"))
    }
}
