/*
 * Exercises the model.ensure operation from the page's side under Robolectric. A Page posts JSON
 * headers to the app started by Host.start, and the stub server serves each model file in parts.
 * The tests then read the replies, the progress events, the request log in StubServer.requests and
 * the bytes left in the store. The request log is cleared before each step whose network use is
 * checked, so only that step's requests are seen. sha recomputes digests so the stored file can be
 * compared with the digest that was asked for.
 */
package com.elrolix.app

import com.elrolix.stubs.StubServer
import java.io.File
import java.io.InterruptedIOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelEnsureTest {
    /**
     * Formats the SHA-256 with ModelStore.hex so the result compares directly with the hex digests
     * held in Files.
     */
    private fun sha(b: ByteArray) = ModelStore.hex(MessageDigest.getInstance("SHA-256").digest(b))

    @Test
    fun ensureDownloadsAndVerifiesAMultiPartFileWithProgress() {
        val page = Page(Host.start())
        // The stub server pauses this many milliseconds before each chunk, so the download lasts
        // long enough for progress events to arrive before the final reply.
        StubServer.chunkDelayMs = 60
        val id = page.post(JSONObject().put("op", "model.ensure").put("sha256", Files.PACK))
        // await returns the final reply, and page.of(id) gives every message seen for the same id,
        // events included.
        val r = page.await(id)
        // The total is the sum of the three parts: p1 is 150000 bytes (its Content-Range in
        // PagePartsTest) and p2 is 60000, leaving 150000 for p0, so 150000 + 150000 + 60000 =
        // 360000.
        assertEquals(360000, r.h.getInt("bytes"))
        val progress = page.of(id).filter { it.h.optString("event") == "progress" }
        assertTrue(progress.isNotEmpty())
        // Every progress event carries the whole file's size as total, and a done count that never
        // goes past it.
        assertTrue(progress.all { it.h.getLong("total") == 360000L && it.h.getLong("done") <= 360000L })
        assertEquals(Files.PACK, sha(Files.stored(Files.PACK).readBytes()))
        // Request log entries are "host path", so this checks that each of p0, p1 and p2 was
        // fetched by its own path.
        for (i in 0..2) assertTrue(StubServer.requests.contains("models.mirror.example /models/demo-pack/weights.bin.p$i"))
        // A file already in the store is answered without the network.
        StubServer.requests.clear()
        assertTrue(page.call(JSONObject().put("op", "model.ensure").put("sha256", Files.PACK)).h.getBoolean("ok"))
        assertFalse(StubServer.requests.any { "weights" in it })
    }

    @Test
    fun aCutDownloadResumesFromItsVerifiedParts() {
        val page = Page(Host.start())
        val part = File(Files.stored(Files.PACK).path + ".part")
        try {
            // The second argument is asked whether to stop. Here it turns true once part 0 is in
            // the part log, so ensure must end with InterruptedIOException before the file is
            // whole. The progress callback is ignored.
            ModelStore(Host.app).ensure(Files.spec(Files.PACK), { 0 in PartLog.read(part) }) { _, _ -> }
            fail("the cut should stop the download")
        } catch (_: InterruptedIOException) {}
        // Only part 0 is recorded, and the .part file stays behind for the next attempt.
        assertEquals(setOf(0), PartLog.read(part))
        StubServer.requests.clear()
        assertTrue(page.call(JSONObject().put("op", "model.ensure").put("sha256", Files.PACK)).h.getBoolean("ok"))
        // On resume the verified part 0 is not fetched again, while part 1 is.
        assertFalse(StubServer.requests.any { it.contains("weights.bin.p0") })
        assertTrue(StubServer.requests.any { it.contains("weights.bin.p1") })
        assertEquals(Files.PACK, sha(Files.stored(Files.PACK).readBytes()))
        // Once the whole file checks out, the .part file is gone.
        assertFalse(part.exists())
    }

    @Test
    fun theGatesAndChecksRefuseWhatTheyMust() {
        val page = Page(Host.start())
        // Returns the reply's error, or an empty string when there is none.
        fun ensure(h: JSONObject) = page.call(h.put("op", "model.ensure")).h.optString("error")
        fun inline(spec: JSONObject) = ensure(JSONObject().put("model", spec))
        // Licence: refused until the page's optIn names an owning model; a hidden model never passes.
        assertTrue(ensure(JSONObject().put("sha256", Files.HF)).startsWith("licence not accepted"))
        // Naming demo-hf in optIn lets the same request through.
        assertEquals("", ensure(JSONObject().put("sha256", Files.HF).put("optIn", JSONArray().put("demo-hf"))))
        // The request log also records the Range header, so this shows that a part is fetched as a
        // byte range of the upstream file.
        assertTrue(StubServer.requests.contains("huggingface.co /elrolix/demo-hf/resolve/main/vocab.bin bytes=8192-19999"))
        assertEquals("this model is not available in this version of the app",
            ensure(JSONObject().put("sha256", Files.HIDDEN)))
        // An inline spec with a malformed digest, a key off the allowlist, a size the allowlist
        // doesn't give, and parts that check out while the whole file does not.
        val pack = Files.spec(Files.PACK)
        // "abc" is not a 64-character hex digest, so the spec is refused before anything else is
        // checked.
        assertEquals("bad sha256", inline(JSONObject(pack.toString()).put("sha256", "abc").put("file", "a.bin")))
        val part = JSONObject().put("key", "elrolix/other/resolve/main/x.bin").put("bytes", 10).put("sha256", "0".repeat(64))
        val mit = JSONObject().put("sha256", "1".repeat(64)).put("bytes", 10).put("file", "x.bin")
            .put("licence", "MIT").put("parts", JSONArray().put(part))
        assertEquals("not in the site's model list", inline(mit))
        val hfPart = Files.spec(Files.HF).getJSONArray("parts").getJSONObject(0)
        // This copies a real HF part but gives it 8191 bytes, a size that differs from the list's
        // entry for that key.
        mit.put("parts", JSONArray().put(JSONObject(hfPart.toString()).put("bytes", 8191)))
        assertEquals("entry mismatch", inline(mit))
        // The parts still verify, but the whole-file digest is changed, so only the final check
        // can fail.
        val wrong = JSONObject(pack.toString()).put("sha256", "2".repeat(64))
        assertEquals("file check failed", inline(wrong))
        // After a failed check, no .part file is left under the rejected digest's name.
        assertFalse(File(ModelStore(Host.app).fileFor("2".repeat(64), "weights.bin").path + ".part").exists())
    }
}
