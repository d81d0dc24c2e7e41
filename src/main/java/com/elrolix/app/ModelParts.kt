/*
 * Serves the WebView's GET requests for model files and app-file parts, from the app's own copies
 * when it has them and otherwise from the network. serve and appPart each turn a Range header into
 * an inclusive start and end. Each then picks a finished file, a verified region of its ".part"
 * file, or, for model parts only, tee. fromCopy answers from disk with 200 or 206. tee relays the
 * network response and, when allowed and no other writer holds the model, appends the passing
 * bytes to the part file while hashing them, so close can log or drop the part. streaming, aborted
 * and ModelStore.busy are shared between streams: abortPage marks a model only while a stream is
 * open, and each stream's close undoes its own entries.
 */
package com.elrolix.app

import android.content.Context
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

/**
 * Answers the page's requests for model parts.
 *
 * ModelIndex maps a request path to a model's spec and the part's offset and
 * length in the model file. When the part is already in the app's store it is
 * read from there. When it is not, the request goes to the network and a tee
 * stream hands the bytes to the page verbatim while copying them into the part
 * file, so one download serves both sides. A part copied that way is only
 * logged as done when it matches its sha256.
 */
object ModelParts {
    // The app's engine setting; nativeNeeds reads it for litert routes.
    @Volatile
    var mode: String = "auto"

    // CORS headers sent with every response.
    private val cors = mapOf(
        "Access-Control-Allow-Origin" to "*",
        "Access-Control-Allow-Headers" to "range",
        "Access-Control-Expose-Headers" to "content-length, content-range",
        "Cache-Control" to "no-store",
    )

    /**
     * A null result leaves the request to the page itself, which is also what any exception below
     * turns into. Only GET is handled.
     */
    fun serve(ctx: Context, req: WebResourceRequest): WebResourceResponse? {
        if (req.method != "GET") return null
        val key = req.url.path?.removePrefix("/") ?: return null
        // App-file parts take their own path, which never reaches the network and never returns
        // null.
        if (key.startsWith("_app/")) return appPart(ctx, req, key)
        // Paths that ModelIndex does not know return null here.
        val (part, offset, total) = ModelIndex.partOf(ctx, key) ?: return null
        val store = ModelStore(ctx)
        val need = part.getString("sha256")
        val file = store.fileFor(need, part.optString("file", "model"))
        val range = req.requestHeaders.entries
            .firstOrNull { it.key.equals("range", true) }?.value
        // An open-ended "bytes=500-" gives start 500 and end total-1. For "bytes=0-99" with total
        // 1000, end is 99. An end past the part is clamped to total-1. Without a Range header the
        // whole part is sent.
        val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val start = m?.groupValues?.get(1)?.toLong() ?: 0L
        val end = if (m != null && m.groupValues[2].isNotEmpty())
            minOf(total - 1, m.groupValues[2].toLong()) else total - 1
        return try {
            // A finished file is recognised only by its exact expected length. A shorter or longer
            // file falls through to the part file.
            if (file.exists() && file.length() == part.getLong("bytes")) {
                fromCopy(file, offset, total, start, end, key)
            } else {
                val partFile = File(file.path + ".part")
                if (partReady(partFile, part, key, offset, total)) {
                    fromCopy(partFile, offset, total, start, end, key)
                } else {
                    // The last argument decides whether tee may write into the part file at all. A
                    // model the app does not need is only relayed.
                    tee(ctx, req, partFile, part, offset, total, start, key,
                        nativeNeeds(ctx, need, part))
                }
            }
        } catch (e: Exception) {
            Log.w("tmnative", "model part $key: ${e.message}; page fetches it itself")
            null
        }
    }

    /**
     * Parts of an app file addressed as `_app/<sha256>/<index>`. A part that is
     * on disk is read from there; anything else is answered with a 404.
     */
    private fun appPart(ctx: Context, req: WebResourceRequest, key: String): WebResourceResponse {
        // Every failure in appPart returns this same empty 404 with the CORS headers, rather than
        // null.
        val nope = WebResourceResponse("text/plain", "utf-8", 404, "Not Found", cors,
            ByteArrayInputStream(ByteArray(0)))
        // The path must be exactly 64 lowercase hex digits and an index of at most five digits.
        // Anything else is a 404.
        val m = Regex("^_app/([0-9a-f]{64})/(\\d{1,5})$").find(key) ?: return nope
        val (sha, index) = Pair(m.groupValues[1], m.groupValues[2].toInt())
        val manifest = try {
            // A digest that is not one of ours is not ours to answer for.
            ModelIndex.spec(ctx, sha)
        } catch (e: Exception) {
            return nope
        }
        val parts = manifest.getJSONArray("parts")
        // An index past the manifest's part list is a 404.
        if (index >= parts.length()) return nope
        // The offset is the part's place in the file: the sum of the parts before it.
        var pos = 0L
        // With part sizes 100, 200 and 300 and index 2, pos is 100 + 200 = 300.
        for (i in 0 until index) pos += parts.getJSONObject(i).getLong("bytes")
        val part = parts.getJSONObject(index)
        val total = part.getLong("bytes")
        val need = part.getString("key")
        val file = ModelStore(ctx).fileFor(sha, manifest.optString("file", "model"))
        val range = req.requestHeaders.entries
            .firstOrNull { it.key.equals("range", true) }?.value
        val rangeMatch = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
        val start = rangeMatch?.groupValues?.get(1)?.toLong() ?: 0L
        val end = if (rangeMatch != null && rangeMatch.groupValues[2].isNotEmpty())
            minOf(total - 1, rangeMatch.groupValues[2].toLong()) else total - 1
        return try {
            // Here the finished file is checked against the manifest's total length, not the
            // part's.
            if (file.exists() && file.length() == manifest.getLong("bytes")) {
                fromCopy(file, pos, total, start, end, key)
            } else {
                val partFile = File(file.path + ".part")
                // partReady looks the part up by its "key" in the manifest's parts and hashes the
                // region only if it is not logged yet.
                if (partReady(partFile, manifest, need, pos, total)) {
                    fromCopy(partFile, pos, total, start, end, key)
                } else {
                    // Not on disk yet: answered as a 404.
                    nope
                }
            }
        } catch (e: Exception) {
            nope
        }
    }

    /**
     * True when the part file covers the part and the part is either in the
     * part log or its bytes match the part's sha256.
     */
    private fun partReady(partFile: File, spec: JSONObject, key: String,
        offset: Long, bytes: Long): Boolean {
        // A part file that stops before offset + bytes cannot hold the part, so no hashing is
        // tried.
        if (!partFile.exists() || partFile.length() < offset + bytes) return false
        val parts = spec.optJSONArray("parts") ?: return false
        val index = (0 until parts.length()).firstOrNull {
            parts.getJSONObject(it).optString("key") == key } ?: return false
        // A logged index is trusted without rereading, so each part is hashed at most once after
        // it checks out.
        if (PartLog.read(partFile).contains(index)) return true
        // Not in the log yet: hash the part once and log it when it matches.
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        java.io.RandomAccessFile(partFile, "r").use { f ->
            f.seek(offset)
            val buf = ByteArray(64 * 1024)
            var left = bytes
            while (left > 0) {
                val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                // An early end of file while hashing means the part is not ready.
                if (n < 0) return false
                digest.update(buf, 0, n)
                left -= n
            }
        }
        val ok = ModelStore.hex(digest.digest()) == parts.getJSONObject(index)
            .optString("sha256")
        // Only a matching digest is logged. A mismatch returns false and leaves the bytes and the
        // log as they are.
        if (ok) PartLog.add(partFile, index)
        return ok
    }

    /**
     * Whether the app itself needs this model's file: ONNX and ORT files always,
     * GGUF files unless their route runs on litert while the mode is auto or npu.
     */
    fun nativeNeeds(ctx: Context, sha: String, spec: JSONObject): Boolean {
        val file = spec.optString("file")
        // Files that are not GGUF are decided by extension alone, and any other extension is not
        // needed.
        if (!file.endsWith(".gguf", true)) {
            return file.endsWith(".onnx", true) || file.endsWith(".ort", true)
        }
        val gguf = ModelIndex.gguf(ctx)
        // The model id is the key in the GGUF index whose value equals this sha. An unknown sha is
        // not needed.
        val modelId = gguf.keys().asSequence()
            .firstOrNull { gguf.optString(it) == sha } ?: return false
        val route = ModelIndex.lmRoute(ctx, modelId)
        // A route without an engine counts as llama.cpp, which the app always needs.
        if (route.optString("engine", "llama.cpp") != "litert") return true
        // A litert route is needed only when mode is something other than "auto" or "npu".
        return mode != "auto" && mode != "npu"
    }

    // Serves the requested range of a part from a file the app already holds.
    private fun fromCopy(partFile: File, offset: Long, bytes: Long,
                         start: Long, end: Long, key: String): WebResourceResponse {
        // start 0 and end 99 give length 100. The stream stops after exactly that many bytes, even
        // though the file goes on.
        val length = end - start + 1
        val raf = java.io.RandomAccessFile(partFile, "r")
        raf.seek(offset + start)
        // The FileInputStream shares the RandomAccessFile's descriptor and file pointer, so the
        // seek above sets where reading begins.
        val base = java.io.FileInputStream(raf.fd)
        val stream: InputStream = object : java.io.FilterInputStream(base) {
            private var left = length
            override fun read(): Int {
                if (left <= 0) return -1
                val b = super.read()
                if (b >= 0) left--
                return b
            }
            override fun read(buf: ByteArray, off: Int, len: Int): Int {
                if (left <= 0) return -1
                // Each read is capped at the bytes still owed, so it never reads into the next
                // part.
                val n = super.read(buf, off, minOf(len.toLong(), left).toInt())
                if (n > 0) left -= n
                return n
            }
            // Closing raf releases the shared descriptor. base is not closed separately.
            override fun close() {
                raf.close()
            }
        }
        // A range that covers the whole part gets 200 without Content-Range. Anything narrower
        // gets 206 with "bytes start-end/bytes".
        val partial = start > 0 || end < bytes - 1
        val headers = cors +
            ("Content-Length" to length.toString()) +
            if (partial) mapOf("Content-Range" to "bytes $start-$end/$bytes") else emptyMap()
        Log.i("tmnative", "served $key from the app's copy ($length bytes)")
        return WebResourceResponse("application/octet-stream", null,
            if (partial) 206 else 200, if (partial) "Partial Content" else "OK",
            headers, stream)
    }

    // Open page streams per model.
    internal val streaming = ConcurrentHashMap<String, Int>()

    // Models whose page downloads were abandoned: their tee streams fail on
    // the next read.
    internal val aborted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * A model with no open stream is not marked. A stale mark would otherwise fail the next
     * download's first read.
     */
    fun abortPage(sha: String) {
        if ((streaming[sha] ?: 0) > 0) aborted.add(sha)
    }

    /**
     * Fetches the part as the page requested it, Range included, and hands the
     * bytes to the page with the same 200 or 206 status. When allowed, the bytes
     * that extend the part file are written into it as they pass. A failed write
     * cuts the part file back to where it stood; a finished part is checked
     * against its sha256.
     */
    private fun tee(ctx: Context, req: WebResourceRequest, partFile: File, spec: JSONObject,
                    offset: Long, partBytes: Long, rangeStart: Long, key: String,
                    keep: Boolean): WebResourceResponse? {
        val model = spec.getString("sha256")
        val conn = java.net.URL(req.url.toString())
            .openConnection() as HttpURLConnection
        // A non-https URL throws here, and serve's catch turns that into null.
        require(conn.url.protocol == "https")
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("User-Agent", "ExampleApp/${BuildConfig.VERSION_NAME} (Android)")
        req.requestHeaders.entries.firstOrNull { it.key.equals("range", true) }?.value
            ?.let { conn.setRequestProperty("Range", it) }
        // This sends the request. Any status other than 200 or 206 hands the request back to the
        // page.
        val status = conn.responseCode
        if (status != 200 && status != 206) {
            conn.disconnect()
            return null
        }
        // A redirect to anywhere but the CDN is not a part to store.
        if (conn.url.host != "models.vendor.example") {
            conn.disconnect()
            return null
        }
        // A range that starts past the bytes we hold would leave a hole in the
        // file and is served without writing. Same when another connection is
        // writing this part right now: one writer.
        val from = if (status == 206) rangeStart else 0L
        val have = if (partFile.exists()) partFile.length() else 0L
        // Writing needs all of these at once: the part file reaches the part's start, the part is
        // not yet complete, the page's start is not past the end of the file, and busy.add
        // succeeds. busy.add is last, so it claims the model only when everything else holds.
        val writing = keep && have >= offset && have < offset + partBytes &&
            offset + from <= have && ModelStore.busy.add(model)
        // This only logs the gap. The bytes are still relayed to the page.
        if (keep && !writing && offset + from > have)
            Log.i("tmnative", "tee $key: page resumes at ${offset + from}, app's copy stops at $have; the app fetches the gap later")
        val note = PageDownloadNote(ctx, spec)
        // The file pointer is put at the current end of the file, which is where the first written
        // byte goes.
        val raf = if (writing) java.io.RandomAccessFile(partFile, "rw").apply { seek(have) } else null
        val parts = spec.getJSONArray("parts")
        val index = (0 until parts.length()).firstOrNull {
            // A key not in the manifest gives -1. The digest is then null and no sha256 check
            // happens.
            parts.getJSONObject(it).optString("key") == key } ?: -1
        // The digest starts with the part bytes already on disk; the bytes
        // written later are added as they arrive. Only a part the manifest
        // lists gets checked.
        val digest = if (raf != null && index >= 0) {
            // The digest is seeded with the bytes from the part's start up to the current end of
            // the file. For offset 1000 and have 1200 that is 200 bytes, so the final digest
            // covers the whole part.
            val d = java.security.MessageDigest.getInstance("SHA-256")
            java.io.RandomAccessFile(partFile, "r").use { f ->
                f.seek(offset)
                val buf = ByteArray(64 * 1024)
                var left = have - offset
                while (left > 0) {
                    val n = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (n < 0) break
                    d.update(buf, 0, n)
                    left -= n
                }
            }
            d
        } else null
        val net = conn.inputStream
        val rangeEnd = req.requestHeaders.entries
            .firstOrNull { it.key.equals("range", true) }?.value
            ?.let { Regex("bytes=\\d+-(\\d*)").find(it)?.groupValues?.get(1) } ?: ""
        // This counter is what abortPage checks. close takes it back down.
        streaming.merge(model, 1, Int::plus)
        val stream = object : InputStream() {
            // We count what we have handed out and never ask it again: whatever
            // was read is gone from the socket, so a reconnect has to start where
            // the last byte ended, which is not where the page asked to start.
            private var seen = 0L
            private var pos = have     // next part offset to write
            private var failed = false
            private var closed = false
            private var upstream = net
            private var upstreamConn = conn
            private var retries = 0
            override fun read(): Int {
                val one = ByteArray(1)
                val n = read(one, 0, 1)
                return if (n < 0) -1 else one[0].toInt() and 0xff
            }
            override fun read(buf: ByteArray, off: Int, len: Int): Int {
                // An aborted model fails every read with an IOException, after marking the page
                // download as done.
                if (aborted.contains(model)) {
                    note.done()
                    throw java.io.IOException("cancelled")
                }
                var n: Int
                while (true) try {
                    n = upstream.read(buf, off, len)
                    break
                } catch (e: java.io.IOException) {
                    // The connection dropped: reconnect where we are (the page's
                    // range end is kept, so this carries on the same thing the
                    // page asked for), a few times with pauses, and the page only
                    // notices if that fails too.
                    if (closed || aborted.contains(model) || retries >= 4) throw e
                    retries++
                    Log.w("tmnative", "model part $key: ${e.message}; reconnecting at ${from + seen} (try $retries)")
                    try { upstream.close() } catch (_: Exception) {}
                    try { upstreamConn.disconnect() } catch (_: Exception) {}
                    Thread.sleep(1000L * retries)
                    val c = java.net.URL(req.url.toString())
                        .openConnection() as HttpURLConnection
                    c.connectTimeout = 20_000
                    c.readTimeout = 60_000
                    c.setRequestProperty("User-Agent", "ExampleApp/${BuildConfig.VERSION_NAME} (Android)")
                    // The range restarts at the page's start plus what was already handed out, so
                    // the page gets no byte twice.
                    c.setRequestProperty("Range", "bytes=${from + seen}-$rangeEnd")
                    // A reconnect must come back as 206 from the same host the first check
                    // allowed. Otherwise the original error reaches the page.
                    if (c.responseCode != 206 || c.url.host != "models.vendor.example") {
                        c.disconnect()
                        throw e
                    }
                    upstreamConn = c
                    upstream = c.inputStream
                }
                if (n > 0) {
                    // prev is the file offset of this chunk's first byte, from the part's offset,
                    // the page's start and the bytes seen before it.
                    val prev = offset + from + seen
                    seen += n
                    note.at(offset + from + seen)
                    // Only the bytes from the next unwritten part offset on are
                    // written; the digest follows the same bytes.
                    if (raf != null && !failed) {
                        val wantFrom = pos
                        val chunkEnd = prev + n
                        // Only a chunk that covers pos is written. With prev 1100, n 200 and pos
                        // 1200, at is 100 and len is 100, so the first 100 bytes, which are
                        // already on disk, are skipped.
                        if (chunkEnd > wantFrom && prev <= wantFrom) {
                            val at = (wantFrom - prev).toInt()
                            val len = (n - at).toInt()
                            try {
                                // room stops writing at the part's end, so bytes past the part are
                                // relayed but never stored.
                                val room = (offset + partBytes - pos).toInt()
                                val take = minOf(len, room)
                                if (take > 0) {
                                    raf.write(buf, off + at, take)
                                    digest?.update(buf, off + at, take)
                                    wrote += take
                                    pos += take
                                }
                            } catch (e: Exception) {
                                // After a failed write nothing more is written for this stream.
                                // close then cuts the file back to where the stream began.
                                failed = true
                            }
                        }
                    }
                }
                // The stream ended at the end of the whole file: the page's
                // download is done.
                if (n < 0 && (offset + from + seen) >= spec.getLong("bytes")) note.done()
                return n
            }
            override fun close() {
                // A second close does nothing, so the counters and the busy claim are released
                // only once.
                if (closed) return
                closed = true
                try { upstream.close() } catch (e: Exception) {}
                val n = streaming.merge(model, -1, Int::plus)
                // When the last stream for a model closes, its count and any abort mark are
                // cleared together; a count that a new stream has raised again stays.
                if ((n ?: 0) <= 0) { streaming.remove(model, n ?: 0); aborted.remove(model) }
                if (raf != null) {
                    var verdict = ""
                    try {
                        if (failed) {
                            // This drops everything this stream wrote, leaving the part file as it
                            // was before the stream began.
                            raf.setLength(have)
                        } else if (digest != null && pos == offset + partBytes) {
                            // The part is down: it earns a log entry or it is cut
                            // off the part file.
                            val ok = ModelStore.hex(digest.digest()) ==
                                parts.getJSONObject(index).optString("sha256")
                            if (ok) {
                                raf.close()
                                PartLog.add(partFile, index)
                                verdict = ", sha256 ok"
                            } else {
                                // A part that fails its check is cut off together with everything
                                // after it, and log entries from this index on are dropped.
                                raf.setLength(offset)
                                PartLog.keepBelow(partFile, index)
                                verdict = ", sha256 MISMATCH: part dropped"
                            }
                        }
                    } catch (e: Exception) {}
                    try { raf.close() } catch (e: Exception) {}
                    // Once the part file has the whole length and every part is
                    // logged, it becomes the finished file.
                    try {
                        val want = spec.getLong("bytes")
                        // The part file becomes the finished file only when the length matches and
                        // every part is logged. On a successful rename, the log is cleared.
                        if (!failed && partFile.length() == want &&
                            PartLog.read(partFile).size == parts.length()) {
                            val whole = File(partFile.path.removeSuffix(".part"))
                            if (partFile.renameTo(whole)) {
                                PartLog.clear(partFile)
                                verdict += "; file complete"
                            }
                        }
                    } catch (e: Exception) {}
                    // The writer claim is released only by a stream that held it, since only those
                    // have raf.
                    ModelStore.busy.remove(model)
                    Log.i("tmnative", "teed $key into the app's copy: " +
                        "${if (failed) "dropped" else "kept $wrote bytes, part now ${pos - offset}/$partBytes"}$verdict")
                }
            }

            // Bytes this stream wrote into the part file.
            private var wrote = 0L
        }
        // This copies the CORS headers into a new map, so adding the upstream Content-Length and
        // Content-Range leaves the shared map unchanged.
        val headers = HashMap<String, String>(cors)
        conn.getHeaderField("Content-Length")?.let { headers["Content-Length"] = it }
        conn.getHeaderField("Content-Range")?.let { headers["Content-Range"] = it }
        return WebResourceResponse("application/octet-stream", null, status,
            if (status == 206) "Partial Content" else "OK", headers, stream)
    }
}
