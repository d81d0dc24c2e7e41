/*
 * Starts MainActivity under Robolectric and checks the first page load and a few bridge ops. It
 * then checks that a tm.open extra is loaded in place of the start URL, both at launch and when
 * delivered to the running activity.
 */
package com.elrolix.app

import android.content.Intent
import android.graphics.Color
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsThePageAndTheBridgeAnswers() {
        val a = Host.start()
        assertEquals(BuildConfig.START_URL, shadowOf(a.web).lastLoadedUrl)
        val page = Page(a)
        // echo returns the payload unchanged, with its length in the header.
        val echo = page.call("""{"op":"echo"}""", "hello".toByteArray())
        assertEquals(5, echo.h.getInt("bytes"))
        assertEquals("hello", String(echo.payload))
        // An op the bridge does not know is answered with an error, not left unanswered.
        assertEquals("unknown op", page.call("""{"op":"nope"}""").h.getString("error"))
        assertTrue(page.call("""{"op":"ui.theme","color":"#1e88e5"}""").h.getBoolean("ok"))
        // ui.theme colours both the status bar and the navigation bar.
        assertEquals(Color.parseColor("#1e88e5"), a.window.statusBarColor)
        assertEquals(Color.parseColor("#1e88e5"), a.window.navigationBarColor)
    }

    @Test
    fun aNotificationsUrlOpensInPlaceOfTheStart() {
        val url = "https://elrolix.example/chat/42"
        val run = Host.launch(Intent(Host.app, MainActivity::class.java).putExtra("tm.open", url))
        val a = run.get()
        assertEquals(url, shadowOf(a.web).lastLoadedUrl)
        // A later notification tap reaches the running activity.
        run.newIntent(Intent().putExtra("tm.open", "https://elrolix.example/chat/43"))
        assertEquals("https://elrolix.example/chat/43", shadowOf(a.web).lastLoadedUrl)
    }
}
