/*
 * The README's start command: launches MainActivity under Robolectric with the stub servers, then
 * plays the page's part from the file named by -Dpage: one JSON header a line (blank lines and
 * lines starting with # are skipped). Keys starting with @ are the host's, not sent:
 *   "@payload": "path"   the message's payload is that file's bytes
 *   "@nowait": true      don't wait for the final reply (jobs.start is answered at jobs.end)
 *   "@get": "url"        instead of a message: a GET from the page's WebView through
 *                        MainActivity's WebViewClient ("@range": "bytes=0-9" optional); prints the
 *                        status, headers and body length
 *   "@wait": seconds     instead of a message: idle that long
 * Every reply and event is printed as it comes. -Dbench=spec.json starts MainActivity with that
 * "bench" extra and waits for the result file beside the spec.
 */
package com.elrolix.app

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val base = File(System.getProperty("user.dir"))
    private fun file(p: String) = File(p).let { if (it.isAbsolute) it else File(base, p) }

    @Test
    fun run() {
        val intent = Intent(Host.app, MainActivity::class.java)
        val bench = System.getProperty("bench")?.takeIf { it.isNotEmpty() }?.let(::file)
        bench?.let { intent.putExtra("bench", it.path) }
        val before = bench?.parentFile?.listFiles()?.toSet() ?: emptySet()
        val a = Host.start(intent)
        println("started: ${a.web.url}")
        val page = Page(a) { println("<- $it") }
        val lines = System.getProperty("page")?.takeIf { it.isNotEmpty() }?.let { file(it).readLines() } ?: emptyList()
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val h = JSONObject(line)
            when {
                h.has("@wait") -> { println("-- waiting ${h.getLong("@wait")} s"); Host.until(h.getLong("@wait")) { false } }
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
        }
        if (bench != null) {
            Host.until(600) { bench.parentFile.listFiles()!!.any { it !in before && it.name.startsWith("result-") } }
            bench.parentFile.listFiles()!!.filter { it !in before && it.name.startsWith("result-") }
                .forEach { println("bench result ${it.path}:\n${it.readText()}") }
        }
        Host.idle(200)
    }
}
