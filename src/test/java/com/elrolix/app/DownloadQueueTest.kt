/*
 * Drives the download queue through the page's bridge ops (downloads.start, downloads.list and
 * downloads.pause) and through the buttons on the notifications Robolectric records. It checks the
 * work states, the stored and partial files, and the notifications' titles and texts. Notification
 * ids are rebuilt here the same way for each sha or model, so a test can look a notice up before
 * it exists. Each test gets a fresh MainActivity and the notification permission.
 */
package com.elrolix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.elrolix.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadQueueTest {
    private lateinit var page: Page
    private val nm get() = Host.app.getSystemService(NotificationManager::class.java)!!
    private fun note(id: Int): Notification? = shadowOf(nm).getNotification(id)
    /**
     * Adds 12288 to the low 12 bits of the sha's hashCode, so ids fall in 12288..16383; the ready,
     * paused and failed notices are found here.
     */
    private fun endId(sha: String) = 12288 + (sha.hashCode() and 0xFFF)
    /**
     * Returns one state string per download that downloads.list reports, in its order.
     */
    private fun states() = page.call("""{"op":"downloads.list"}""").h.getJSONArray("downloads")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("state") } }
    private fun start(sha: String) = page.call(JSONObject().put("op", "downloads.start").put("model", Files.spec(sha)))

    @Before
    fun setUp() {
        page = Page(Host.start())
        // Granted so the app's notifications are posted and the shadow NotificationManager can
        // return them.
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun downloadsStartQueuesTheWorkerAndTheFileLands() {
        assertTrue(start(Files.PACK).h.getBoolean("ok"))
        // Both must hold at once: the stored file has its full 360000 bytes, and its work is
        // reported as SUCCEEDED.
        assertTrue(Host.until { Files.stored(Files.PACK).length() == 360000L && "SUCCEEDED" in states() })
        assertEquals(listOf("SUCCEEDED"), states())
        // Its result is not checked; the next line fails if the ready notice never came within 5
        // s.
        Host.until(5) { note(endId(Files.PACK)) != null }
        assertEquals("Demo pack is ready", note(endId(Files.PACK))!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pauseResumeAndCancelFromTheNotificationsAndTheBridge() {
        // 300 ms between served chunks keeps the download running long enough to see its progress
        // notice and to pause it.
        StubServer.chunkDelayMs = 300
        start(Files.PACK)
        // The progress notice uses 4096 plus the same low 12 bits (4096..8191), so it never shares
        // an id with the end notice.
        val progress = (Files.PACK.hashCode() and 0xFFF) + 4096
        // "of 360 kB" in the text matches the 360000-byte pack.
        assertTrue(Host.until { note(progress)?.extras?.getString(Notification.EXTRA_TEXT)?.contains("of 360 kB") == true })
        assertEquals("Downloading Demo pack", note(progress)!!.extras.getString(Notification.EXTRA_TITLE))
        // Pause, the progress notification's first button.
        note(progress)!!.actions[0].actionIntent.send()
        // A pause shows up as CANCELLED work, with the paused notice posted and the partial file
        // kept.
        assertTrue(Host.until { note(endId(Files.PACK)) != null && "CANCELLED" in states() })
        val paused = note(endId(Files.PACK))!!
        assertEquals("Demo pack: download paused", paused.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(DownloadWorker.pausedFile(Host.app, Files.PACK).exists())
        // Resume, the paused notification's first button.
        paused.actions[0].actionIntent.send()
        // Resuming clears the paused notice and the paused-file marker, and the work runs again.
        assertTrue(Host.until { note(endId(Files.PACK)) == null && "RUNNING" in states() })
        assertFalse(DownloadWorker.pausedFile(Host.app, Files.PACK).exists())
        // Pause from the page, then Cancel from the paused notification: the partial file goes too.
        assertTrue(page.call(JSONObject().put("op", "downloads.pause").put("sha256", Files.PACK)).h.getBoolean("ok"))
        assertTrue(Host.until { note(endId(Files.PACK)) != null })
        note(endId(Files.PACK))!!.actions[1].actionIntent.send()
        assertTrue(Host.until { note(endId(Files.PACK)) == null })
        // Partial files start with the sha, so none may remain in the store's folder; this can
        // take up to 10 s.
        assertTrue(Host.until(10) { ModelStore(Host.app).dir.listFiles()!!.none { it.name.startsWith(Files.PACK) } })
        assertFalse(DownloadWorker.specFile(Host.app, Files.PACK).exists())
        assertFalse(Files.stored(Files.PACK).exists())
    }

    @Test
    fun aDownloadThatFailsItsCheckSaysSo() {
        // This copies the pack's spec but sets sha256 to sixty-four '3's, so the notice id comes
        // from that sha and not from PACK.
        val wrong = JSONObject(Files.spec(Files.PACK).toString()).put("sha256", "3".repeat(64))
        page.call(JSONObject().put("op", "downloads.start").put("model", wrong))
        val id = endId("3".repeat(64))
        assertTrue(Host.until { note(id) != null })
        // A file no catalog model claims is named by its file.
        assertEquals("weights.bin: download failed", note(id)!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("file check failed", note(id)!!.extras.getString(Notification.EXTRA_TEXT))
        // The worker posts its notice before it returns its result.
        assertTrue(Host.until { states() == listOf("FAILED") })
    }

    @Test
    fun twoDownloadsOfOneModelShareAGroupSummary() {
        // 2.5 s between chunks keeps the first file downloading while the second starts.
        StubServer.chunkDelayMs = 2500
        start(Files.SEG)
        // A condition that never holds just idles for about a second between the two starts.
        Host.until(1) { false }
        start(Files.SEG16)
        // The summary id is 16384 plus the low 12 bits of the model id's hashCode. Both files of
        // "demo-seg" therefore share one id.
        val gid = ("demo-seg".hashCode() and 0xFFF) + 16384
        assertTrue(Host.until { note(gid) != null })
        assertEquals("2 files downloading", note(gid)!!.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Host.until { Files.stored(Files.SEG).exists() && Files.stored(Files.SEG16).exists() })
        // The summary goes away once both files are stored.
        assertTrue(Host.until { note(gid) == null })
    }
}
