/*
 * Robolectric tests of page-started jobs: a page posts "jobs.start", "jobs.progress" and
 * "jobs.end" messages, and TaskService or LongTaskService keeps each job in the foreground with a
 * progress notification. The private helpers read posted notifications through the shadow
 * NotificationManager and count the events the page received for one request. The @Before method
 * grants POST_NOTIFICATIONS before each test so the notifications checked here can be posted.
 * Beyond short runs, the tests cover foreground timeouts, a job ending before its service runs,
 * and a long job reported after process death.
 */
package com.elrolix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    private val nm get() = Host.app.getSystemService(NotificationManager::class.java)!!
    private fun note(id: Int): Notification? = shadowOf(nm).getNotification(id)
    private fun title(id: Int) = note(id)?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * The value page.post returns is the request id that events and page.of take later.
     */
    private fun start(page: Page, h: String) = page.post(JSONObject(h).put("op", "jobs.start"))
    /**
     * Counts the page's replies to request id whose "event" field equals e.
     */
    private fun events(page: Page, id: Int, e: String) = page.of(id).count { it.h.optString("event") == e }

    @Before
    fun allowNotifications() {
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun aPageJobRunsInTheForegroundAndEndsWithItsResult() {
        val run = Host.launch()
        val page = Page(run.get())
        val j1 = start(page, """{"job":"j1","kind":"image","url":"https://elrolix.example/img/1"}""")
        // 12288 is the notification id for short jobs; 12289 and 12290 are checked for long jobs
        // further down.
        assertTrue(Host.until(5) { title(12288) == "Creating an image…" })
        page.call("""{"op":"jobs.progress","job":"j1","text":"step 2 of 5","fraction":0.4}""")
        // A fraction of 0.4 arrives as 400, so progress is kept on a 0 to 1000 scale.
        assertEquals(400, note(12288)!!.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals("step 2 of 5", note(12288)!!.extras.getString(Notification.EXTRA_TEXT))
        // The notification's Cancel reaches the page through its held request.
        note(12288)!!.actions[0].actionIntent.send()
        assertTrue(Host.until(5) { events(page, j1, "cancel") == 1 })

        // The activity is paused and stopped, so results from here on are posted while the app is
        // not seen.
        run.pause().stop()
        page.call("""{"op":"jobs.end","job":"j1","text":"Your picture is done\nmore"}""")
        assertTrue(page.of(j1).any { it.h.optBoolean("ok") })
        // The result notification's id is the job name's hashCode, and its text keeps only the
        // first line of "Your picture is done\nmore".
        assertEquals("Your result is ready", title("j1".hashCode()))
        assertEquals("Your picture is done", note("j1".hashCode())!!.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(Host.until(5) { TaskService::class.java.name !in Host.services })

        start(page, """{"job":"j2","kind":"image"}""")
        // Ending with image bytes selects BigPictureStyle for the result notification.
        page.call(JSONObject("""{"op":"jobs.end","job":"j2"}"""), File("examples/bench/image.png").readBytes())
        assertEquals("android.app.Notification\$BigPictureStyle", note("j2".hashCode())!!.extras.getString(Notification.EXTRA_TEMPLATE))

        // While the app is seen, or for a failed job, no result notification.
        run.start()
        start(page, """{"job":"j3","kind":"chat"}"""); page.call("""{"op":"jobs.end","job":"j3","text":"hi"}""")
        run.stop()
        start(page, """{"job":"j4","kind":"chat"}"""); page.call("""{"op":"jobs.end","job":"j4","ok":false,"text":"no"}""")
        assertNull(note("j3".hashCode()))
        assertNull(note("j4".hashCode()))
    }

    @Test
    fun aJobThatEndsBeforeItsServiceRunsStillLetsTheServiceGoForeground() {
        Host.start()
        Host.idle()
        TaskService.begin(Host.app, TaskService.Job("j1", "chat", null, null) {})
        TaskService.end(Host.app, "j1", true)
        // The service starts only after the job has begun and ended, yet it still goes foreground
        // under 12288 and then stops itself.
        val c = Host.startService(TaskService::class.java, shadowOf(Host.app).nextStartedService)
        assertEquals(12288, shadowOf(c.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
    }

    @Test
    fun theForegroundTimeoutCancelsTheJobsOfItsKind() {
        val page = Page(Host.start())
        val short = start(page, """{"job":"s1","kind":"convert"}""")
        val long = start(page, """{"job":"l1","kind":"convert","long":true,"url":"https://app.example/c/1"}""")
        assertTrue(Host.until(5) { TaskService::class.java.name in Host.services && LongTaskService::class.java.name in Host.services })
        (Host.services.getValue(TaskService::class.java.name).get() as TaskService)
            .onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        assertTrue(Host.until(5) { events(page, short, "cancel") == 1 })
        assertEquals(0, events(page, long, "cancel"))
        assertNotNull(note(12289))
    }

    @Test
    fun aLongJobIsReportedAfterItsProcessDiedAndItsPageReopened() {
        val page = Page(Host.start())
        start(page, """{"job":"l1","kind":"convert","long":true,"url":"https://app.example/convert/7","lang":"fr"}""")
        assertTrue(Host.until(5) { title(12289) == "Conversion…" })
        // The process dies: its jobs and services are gone, and Android restarts the sticky one.
        TaskService::class.java.getDeclaredField("jobs").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        Host.services.clear()
        Host.startService(LongTaskService::class.java, null)
        // The title is in French because the job carried "lang":"fr".
        assertEquals("Une tâche s'est arrêtée avant la fin. Touchez pour la rouvrir.", title(12290))
        val again = Host.start()
        // Reopening loads the dead job's url and removes 12290; the next start loads START_URL
        // again, so the report is used once.
        assertEquals("https://app.example/convert/7", shadowOf(again.web).lastLoadedUrl)
        assertNull(note(12290))
        assertEquals(BuildConfig.START_URL, shadowOf(Host.start().web).lastLoadedUrl)
    }
}
