/*
 * Tests how the app answers the page's own fetches of model parts. Host.fetch sends a GET, with an
 * optional Range header, through MainActivity's WebViewClient. It returns the intercepted
 * response, or null when the page is left to fetch the URL itself. Parts of a file already in the
 * store are served from it, and _app/<sha>/<index> paths address parts by index. For the GGUF,
 * relayed bytes are also written to a .part file. Each part is checked and logged in PartLog, and
 * the file is joined into the store once all parts are in. The last test cancels such a relay from
 * its download notification.
 */
package com.elrolix.app

import android.Manifest
import android.app.NotificationManager
import com.elrolix.stubs.StubServer
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PagePartsTest {
    /**
     * The part index is appended to this prefix.
     */
    private val cdn = "https://models.vendor.example/models/demo-pack/weights.bin.p"
    /**
     * The bytes the stub server holds for part i, which a correct response must match.
     */
    private fun served(i: Int) = Files.served("models/demo-pack/weights.bin.p$i")
    // The GGUF is a file the app needs itself, so the relay keeps what it passes on.
    private val llm = "https://models.vendor.example/models/tiny-llm/tiny.gguf.p"
    private fun gguf(i: Int) = Files.served("models/tiny-llm/tiny.gguf.p$i")
    /**
     * The relay gathers GGUF parts here before the file is whole. PartLog.read on it gives the
     * indices already checked.
     */
    private val partFile get() = File(Files.stored(Files.GGUF).path + ".part")

    @Test
    fun partsComeFromTheAppsCopiesWholeOrRanged() {
        val a = Host.start()
        // The pack must be stored whole first, so that its parts can be served without the
        // network.
        Page(a).call(JSONObject().put("op", "model.ensure").put("sha256", Files.PACK))
        StubServer.requests.clear()
        val whole = Host.fetch(a, cdn + 1)!!
        assertEquals(200, whole.statusCode)
        assertArrayEquals(served(1), whole.data.readBytes())
        val ranged = Host.fetch(a, cdn + 1, "bytes=100-199")!!
        assertEquals(206, ranged.statusCode)
        // The range is inclusive, so bytes=100-199 is 100 bytes, matching copyOfRange(100, 200).
        // 150000 is part 1's full length.
        assertEquals("bytes 100-199/150000", ranged.responseHeaders["Content-Range"])
        assertArrayEquals(served(1).copyOfRange(100, 200), ranged.data.readBytes())
        // The open-ended range bytes=10- runs to the end of part 2. Part 2 is 60000 bytes long, so
        // 59990 bytes come back.
        val app = Host.fetch(a, "https://models.vendor.example/_app/${Files.PACK}/2", "bytes=10-")!!
        assertEquals(206, app.statusCode)
        assertArrayEquals(served(2).copyOfRange(10, 60000), app.data.readBytes())
        assertFalse(StubServer.requests.any { "weights" in it })
        // Not ours or not there: 404 for _app paths, and other paths are left to the page.
        assertEquals(404, Host.fetch(a, "https://models.vendor.example/_app/${Files.PACK}/3")!!.statusCode)
        // SEG is not in the store, so its _app path is refused.
        assertEquals(404, Host.fetch(a, "https://models.vendor.example/_app/${Files.SEG}/0")!!.statusCode)
        assertNull(Host.fetch(a, "https://models.vendor.example/models/unknown.bin"))
    }

    @Test
    fun theRelayWritesCheckedPartsUntilTheFileIsWhole() {
        val a = Host.start()
        // A part the relay passes on is written and checked; a verified region is then served
        // from the .part file without the network.
        assertArrayEquals(gguf(0), Host.fetch(a, llm + 0)!!.data.use { it.readBytes() })
        assertEquals(setOf(0), PartLog.read(partFile))
        StubServer.requests.clear()
        assertArrayEquals(gguf(0).copyOfRange(5, 10), Host.fetch(a, llm + 0, "bytes=5-9")!!.data.readBytes())
        assertEquals(200, Host.fetch(a, "https://models.vendor.example/_app/${Files.GGUF}/0")!!.statusCode)
        // Part 1 has not been relayed yet, so _app cannot serve it.
        assertEquals(404, Host.fetch(a, "https://models.vendor.example/_app/${Files.GGUF}/1")!!.statusCode)
        assertFalse(StubServer.requests.any { "gguf" in it })
        // The last part makes the file whole.
        assertArrayEquals(gguf(1), Host.fetch(a, llm + 1)!!.data.use { it.readBytes() })
        assertTrue(StubServer.requests.contains("models.vendor.example /models/tiny-llm/tiny.gguf.p1"))
        // When the last part checks out, the .part file is replaced by the whole stored file,
        // which is the parts joined in order.
        assertFalse(partFile.exists())
        assertArrayEquals(gguf(0) + gguf(1), Files.stored(Files.GGUF).readBytes())
    }

    @Test
    fun aRelayedPartThatFailsItsCheckIsDropped() {
        val a = Host.start()
        // The .part file is seeded with part 0's bytes but no PartLog entry, so the relay's copy
        // reaches up to where part 1 starts.
        partFile.writeBytes(gguf(0))
        val good = File(StubServer.root, "models/tiny-llm/tiny.gguf.p1")
        val saved = good.readBytes()
        try {
            // Changing one byte makes part 1 fail its check. The finally block restores the served
            // file for other tests.
            good.writeBytes(saved.copyOf().also { it[7] = (it[7] + 1).toByte() })
            Host.fetch(a, llm + 1)!!.data.use { it.readBytes() }
        } finally { good.writeBytes(saved) }
        // The file is back at 32768 bytes, so the rejected part is not kept, and no stored GGUF is
        // made.
        assertEquals(32768, partFile.length())
        assertFalse(Files.stored(Files.GGUF).exists())
        // What the page asked for past the app's copy is relayed without writing.
        partFile.delete()
        // With no .part file, part 1 lies past the app's copy. It is still relayed to the page but
        // nothing is written.
        Host.fetch(a, llm + 1)!!.data.use { it.readBytes() }
        assertFalse(partFile.exists())
    }

    @Test
    fun cancelFromThePageDownloadNotificationStopsTheRelay() {
        val a = Host.start()
        // Notifications can only be posted with this permission.
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StubServer.chunkDelayMs = 100
        // The condition never holds, so this just runs the main loop for a second before the
        // fetch.
        Host.until(1) { false }
        val body = Host.fetch(a, llm + 0)!!.data
        // Reading some of the body gets the relay under way, which posts its notification.
        body.read(ByteArray(1000))
        val nm = Host.app.getSystemService(NotificationManager::class.java)!!
        // The notification id is 24576 plus the low 12 bits of the digest string's hashCode, so it
        // lies between 24576 and 28671.
        val id = 24_576 + (Files.GGUF.hashCode() and 0x0FFF)
        val note = shadowOf(nm).getNotification(id)
        assertNotNull(note)
        assertEquals("Downloading Tiny LLM", note.extras.getString(android.app.Notification.EXTRA_TITLE))
        // Action 0 is the cancel button.
        note.actions[0].actionIntent.send()
        // The live page is asked first; this page has no download of its own to cancel.
        assertTrue(Host.until(10) { shadowOf(a.web).lastEvaluatedJavascript?.contains("tmPageDownload") == true })
        assertTrue(shadowOf(a.web).lastEvaluatedJavascript.contains("\"cancel\",\"${Files.GGUF}\",\"tiny-llm\""))
        // The page answers false, meaning it has no download of its own, so the app stops its
        // relay and removes the notification.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        Host.idle()
        assertNull(shadowOf(nm).getNotification(id))
        // Once cancelled, further reads fail with an IOException whose message is "cancelled".
        try { while (body.read(ByteArray(8192)) >= 0) {}; fail("the relay should fail once cancelled") }
        catch (e: IOException) { assertEquals("cancelled", e.message) }
        body.close()
        // The unfinished part is never logged, and the .part file holds less than one part.
        assertEquals(emptySet<Int>(), PartLog.read(partFile))
        assertTrue(partFile.length() < 32768)
    }
}
