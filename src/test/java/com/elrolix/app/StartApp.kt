/*
 * The README's start command: launches MainActivity under Robolectric with the stub servers, then
 * plays the page's part from the file named by -Dpage: one JSON header a line (blank lines and
 * lines starting with # are skipped). Keys starting with @ are the host's, not sent:
 *   "@payload": "path"   the message's payload is that file's bytes
 *   "@nowait": true      don't wait for the final reply (jobs.start is answered at jobs.end)
 *   "@get": "url"        instead of a message: a GET from the page's WebView through
 *                        MainActivity's WebViewClient ("@range": "bytes=0-9" optional); prints the
 *                        status, headers and body length
 *   "@wait": seconds     instead of a message: idle that long, showing what changes
 *   "@slow": ms          the stub server pauses that long before each 16 KiB, as a slow network
 *   "@grant": "android.permission.X"   the user allows that permission
 *   "@click": "text"     the user taps that item or button of the last dialog
 * Every reply and event is printed as it comes, and after each line what Android would show:
 * new or changed notifications, dialogs and activities started. -Dbench=spec.json starts
 * MainActivity with that "bench" extra and waits for the result file beside the spec.
 */
package com.elrolix.app

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.elrolix.stubs.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val base = File(System.getProperty("user.dir"))
    private val seen = HashMap<Int, String>()
    private var dialogs = 0

    private fun items(d: AlertDialog) = d.listView?.adapter?.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } } ?: emptyList()
    private fun buttons(d: AlertDialog) = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
        .mapNotNull { d.getButton(it) }.filter { it.text.isNotEmpty() }

    private fun click(text: String) {
        val d = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        val i = items(d).indexOf(text)
        if (i >= 0) shadowOf(d).clickOnItem(i) else buttons(d).first { it.text == text }.performClick()
        println("-- tapped $text")
    }

    // Prints the notifications, dialogs and started activities that are new since the last call.
    private fun shown(a: MainActivity) {
        val nm = Host.app.getSystemService(NotificationManager::class.java)!!
        val now = nm.activeNotifications.associate { it.id to it.notification.extras.let { e ->
            "${e.getCharSequence(Notification.EXTRA_TITLE)} | ${e.getCharSequence(Notification.EXTRA_TEXT) ?: ""}" +
                e.getInt(Notification.EXTRA_PROGRESS_MAX).let { m -> if (m > 0) " [${e.getInt(Notification.EXTRA_PROGRESS)}/$m]" else "" } +
                it.notification.actions.orEmpty().joinToString("") { b -> " <${b.title}>" } } }
        for ((id, text) in now) if (seen[id] != text) println("   notification $id: $text")
        for (id in seen.keys - now.keys) println("   notification $id removed")
        seen.clear(); seen.putAll(now)
        val ds = ShadowDialog.getShownDialogs()
        for (d in ds.drop(dialogs).filterIsInstance<AlertDialog>()) println("   dialog: ${shadowOf(d).title} | " +
            (shadowOf(d).message?.takeIf { it.isNotEmpty() } ?: items(d).joinToString(" / ")) + buttons(d).joinToString("") { " <${it.text}>" })
        dialogs = ds.size
        while (true) println("   activity started: ${shadowOf(a).nextStartedActivity ?: break}")
    }
    private fun file(p: String) = File(p).let { if (it.isAbsolute) it else File(base, p) }

    @Test
    fun run() {
        val intent = Intent(Host.app, MainActivity::class.java)
        val bench = System.getProperty("bench")?.takeIf { it.isNotEmpty() }?.let(::file)
        bench?.let { intent.putExtra("bench", it.path) }
        val before = bench?.parentFile?.listFiles()?.toSet() ?: emptySet()
        val a = Host.start(intent, updateCheck = true)
        println("started: ${a.web.url}")
        val page = Page(a) { println("<- $it") }
        val lines = System.getProperty("page")?.takeIf { it.isNotEmpty() }?.let { file(it).readLines() } ?: emptyList()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val h = JSONObject(line)
            when {
                h.has("@wait") -> {
                    println("-- waiting ${h.getLong("@wait")} s")
                    var n = 0
                    Host.until(h.getLong("@wait")) { if (++n % 25 == 0) shown(a); false }
                }
                h.has("@slow") -> StubServer.chunkDelayMs = h.getLong("@slow")
                h.has("@grant") -> shadowOf(Host.app).grantPermissions(h.getString("@grant"))
                h.has("@click") -> click(h.getString("@click"))
                h.has("@get") -> {
                    println("GET ${h.getString("@get")} ${h.optString("@range")}")
                    val r = Host.fetch(a, h.getString("@get"), h.optString("@range").ifEmpty { null })
                    if (r == null) println("   (not intercepted: the page fetches it itself)")
                    else println("   ${r.statusCode} ${r.reasonPhrase} ${r.responseHeaders} body ${r.data.use { it.readBytes().size }} bytes")
                }
                else -> {
                    val payload = h.optString("@payload").ifEmpty { null }?.let { file(it).readBytes() } ?: ByteArray(0)
                    val wait = !h.optBoolean("@nowait", false)
                    for (k in h.keys().asSequence().filter { it.startsWith("@") }.toList()) h.remove(k)
                    val id = page.post(h, payload)
                    println("-> $h${if (payload.isNotEmpty()) " + ${payload.size} bytes" else ""}")
                    if (wait) page.await(id)
                }
            }
            Host.idle()
            shown(a)
        }
        if (bench != null) {
            fun results() = bench.parentFile.listFiles()!!.filter { it !in before && it.name.startsWith("result-") }
            // The runner logs DONE once the result file is written whole.
            Host.until(600) { ShadowLog.getLogsForTag("tmbench").any { it.msg == "DONE" } }
            results().forEach { println("bench result ${it.path}:\n${it.readText()}") }
        }
        Host.idle(200)
    }
}
