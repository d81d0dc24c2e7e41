/*
 * Fetches model files over HTTPS into app storage and verifies them by SHA-256 before returning
 * them. ensure lets only one caller at a time work on a given sha256, using the shared busy set.
 * ensureLocked then walks the spec's parts in order: source resolves each part to a URL and range,
 * and open streams it into a .part file while it is hashed, with verified parts recorded in
 * PartLog. open follows redirects by hand so that each hop's host can be checked. The assembled
 * file is renamed to the fileFor name only after the per-part checks, plus the whole-file digest
 * when that pass applies.
 */
package com.elrolix.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads model files and verifies them before use.
 *
 * - `models/` keys are fetched whole from the model mirror.
 * - Other keys must appear in the bundled Hugging Face allowlist with the
 *   same byte count and sha256; a `#bytes=from-to` suffix selects a range.
 *
 * Each part is hashed as it streams and checked against its own sha256.
 * Verified parts are recorded in a part log so a resume can skip them;
 * bytes the log does not cover are re-hashed from the `.part` file, and
 * when every part was hashed the assembled file is checked against the
 * model's sha256 before it is renamed into place.
 */
class ModelStore(private val ctx: Context) {
    /**
     * Created when the store is constructed; if the directory already exists, nothing changes.
     */
    val dir: File = File(ctx.filesDir, "models").apply { mkdirs() }

    /** Allowed Hugging Face entries, keyed by model key. */
    private val hfAllow: JSONObject by lazy {
        // Read once, on the first non-mirror lookup; a missing asset or malformed JSON throws from
        // that source call.
        JSONObject(ctx.assets.open("hf-allowlist.json").bufferedReader().use { it.readText() })
    }

    /**
     * from and to are inclusive offsets in the remote file; a to of -1 means the whole resource
     * with no Range header.
     */
    private class Src(val url: String, val from: Long, val to: Long)

    private fun source(p: JSONObject): Src {
        val key = p.getString("key")
        if (key.startsWith("models/")) {
            // These checks keep the key inside the mirror path and free of any range suffix.
            require(!key.contains("..") && !key.contains("://") && !key.contains('#')) { "bad key" }
            return Src("https://models.mirror.example/$key", 0, -1)
        }
        val e = hfAllow.optJSONObject(key) ?: throw IllegalArgumentException("not in the site's model list")
        /**
         * The part's byte count and sha256 must equal the allowlisted values, so an allowed key
         * can't be paired with different content.
         */
        require(e.getLong("bytes") == p.getLong("bytes") && e.getString("sha256") == p.getString("sha256")) { "entry mismatch" }
        val path = key.substringBefore('#')
        val url = if (path.startsWith("https://huggingface.co/")) path
        else "https://huggingface.co/$path"
        /**
         * A key ending in "#bytes=100-199" gives from 100 and to 199, a 100-byte inclusive range.
         */
        val r = Regex("#bytes=(\\d+)-(\\d+)$").find(key)
        return if (r != null) Src(url, r.groupValues[1].toLong(), r.groupValues[2].toLong()) else Src(url, 0, -1)
    }

    /**
     * The suffix checks require a leading dot, so a host that only ends in "hf.co" without one is
     * refused.
     */
    private fun hfHost(h: String): Boolean =
        h == "huggingface.co" || h.endsWith(".huggingface.co") || h.endsWith(".hf.co")

    /**
     * Returns a stream positioned start bytes into the source's range, and tries at most six
     * requests.
     */
    private fun open(src: Src, hfToken: String?, start: Long = 0): InputStream {
        var url = URL(src.url)
        repeat(6) {
            require(url.protocol == "https") { "https only" }
            val c = url.openConnection() as HttpURLConnection
            c.instanceFollowRedirects = false
            c.connectTimeout = 20000
            c.readTimeout = 60000
            c.setRequestProperty("User-Agent", "ExampleApp/${BuildConfig.VERSION_NAME} (Android)")
            // With from 100, to 199 and start 40, this requests bytes=140-199; an unranged source
            // that is resuming asks for an open-ended range.
            if (src.to >= 0) c.setRequestProperty("Range", "bytes=${src.from + start}-${src.to}")
            else if (start > 0) c.setRequestProperty("Range", "bytes=$start-")
            // The token is sent only to the exact apex host, never to subdomains or to the mirror.
            if (hfToken != null && url.host == "huggingface.co")
                c.setRequestProperty("Authorization", "Bearer $hfToken")
            val code = c.responseCode
            if (code in 300..399) {
                // Location may be relative, so it is resolved against the current URL.
                val next = URL(url, c.getHeaderField("Location") ?: error("redirect without location"))
                c.disconnect()
                // A hop from the mirror may stay on the mirror; any hop may go to a Hugging Face
                // host.
                val onMirror = url.host == "models.mirror.example" && next.host == "models.mirror.example"
                require(onMirror || hfHost(next.host)
                ) { "redirect to ${next.host} refused" }
                url = next
                // This leaves only the current attempt, and the next loop pass requests the new
                // URL.
                return@repeat
            }
            // Any other status ends this connection before failing.
            if (code != 200 && code != 206) { c.disconnect(); throw IllegalArgumentException("HTTP $code") }
            val ranged = src.to >= 0 || start > 0
            return if (ranged && code == 200) {
                // The server ignored the range: skip to the requested offset.
                val raw = c.inputStream
                // A 200 body starts at byte zero, so the same example skips 100 + 40 = 140 bytes.
                var skip = (if (src.to >= 0) src.from else 0) + start
                while (skip > 0) {
                    // skip() may return short without the stream being
                    // exhausted; fall back to reading a single byte.
                    val n = raw.skip(skip)
                    if (n > 0) skip -= n
                    else if (raw.read() < 0) break else skip -= 1
                }
                raw
            } else c.inputStream
        }
        // Reached when all six responses were redirects.
        error("too many redirects")
    }

    /**
     * The sha256 prefix keeps models with the same name apart; "my model.bin" becomes
     * "my_model.bin".
     */
    fun fileFor(sha256: String, name: String): File =
        File(dir, "$sha256-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    /** Downloads and verifies the model described by [spec], waiting while
     * another thread works on the same sha256; [stopped] aborts the wait
     * and the download with InterruptedIOException. */
    fun ensure(spec: JSONObject, stopped: () -> Boolean = { false }, onProgress: (Long, Long) -> Unit): File {
        val sha = spec.getString("sha256").lowercase()
        require(sha.matches(Regex("[0-9a-f]{64}"))) { "bad sha256" }
        val out = fileFor(sha, spec.optString("file", "model"))
        // A file of the expected length is returned without rehashing.
        if (out.exists() && out.length() == spec.getLong("bytes")) return out
        // Only one download per sha256 may write its .part file at a time.
        while (!busy.add(sha)) {
            if (stopped()) throw InterruptedIOException("stopped")
            Thread.sleep(250)
        }
        try {
            return ensureLocked(spec, sha, out, stopped, onProgress)
        } finally {
            // Released even when the download throws, so waiting callers can proceed.
            busy.remove(sha)
        }
    }

    private fun ensureLocked(spec: JSONObject, sha: String, out: File, stopped: () -> Boolean, onProgress: (Long, Long) -> Unit): File {
        // Checked again under the lock, because the previous holder may have just finished this
        // file.
        if (out.exists() && out.length() == spec.getLong("bytes")) return out
        val parts = spec.getJSONArray("parts")
        val total = spec.getLong("bytes")
        val part = File(out.path + ".part")
        val whole = MessageDigest.getInstance("SHA-256")
        val log = PartLog.read(part)
        val hfToken = spec.optString("hfToken").takeIf { it.isNotEmpty() }
        val b = ByteArray(65536)
        var intact = false // a part was trusted from the log, so the whole digest is incomplete
        RandomAccessFile(part, "rw").use { f ->
            var expected = 0L // offset where the current part starts
            for (i in 0 until parts.length()) {
                val p = parts.getJSONObject(i)
                val n = p.getLong("bytes")
                val pd = MessageDigest.getInstance("SHA-256")
                // A logged part is trusted only if the file still reaches its end; otherwise it is
                // rehashed like an unlogged part.
                if (i in log) {
                    val end = expected + n
                    if (f.length() >= end) {
                        // This part's bytes never pass through whole, which is why the whole-file
                        // check is skipped later.
                        onProgress(end, total); intact = true; expected = end; continue
                    }
                }
                // With a file length of 1500, expected 1000 and n 800, have is 500 bytes to
                // rehash.
                var have = (f.length() - expected).coerceIn(0L, n) // re-hash bytes of this part already on disk
                f.seek(expected)
                var gone = 0L
                while (gone < have) {
                    val k = f.read(b, 0, minOf(65536L, have - gone).toInt())
                    if (k < 0) break
                    pd.update(b, 0, k); whole.update(b, 0, k); gone += k
                }
                onProgress(expected + have, total)
                if (have < n) {
                    f.setLength(expected + have) // drop anything past the re-hashed bytes
                    f.seek(expected + have)
                    // Passing start = have makes the request resume partway through the part.
                    open(source(p), hfToken, start = have).use { input ->
                        while (have < n) {
                            if (stopped()) throw InterruptedIOException("stopped")
                            val want = minOf(65536L, n - have).toInt()
                            val k = input.read(b, 0, want)
                            // A stream that ends early leaves have below n, which fails the check
                            // below.
                            if (k < 0) break
                            f.write(b, 0, k)
                            pd.update(b, 0, k); whole.update(b, 0, k)
                            have += k; onProgress(expected + have, total)
                        }
                    }
                }
                // The log records the part and the offset advances only when both the length and
                // the hash match.
                if (have == n && hex(pd.digest()) == p.getString("sha256")) {
                    PartLog.add(part, i)
                    expected += n
                } else {
                    // Discard this part and everything after it.
                    f.setLength(expected)
                    // Log entries for later parts would point past the truncated data, so they are
                    // dropped too.
                    PartLog.keepBelow(part, i)
                    throw IOException("part check failed: ${p.getString("key")}")
                }
            }
        }
        // Runs only when every part's bytes went through whole in order.
        if (!intact && hex(whole.digest()) != sha) {
            part.delete()
            PartLog.clear(part)
            error("file check failed")
        }
        // If the rename fails this throws, and the .part file and its log are kept for a later
        // call.
        require(part.renameTo(out))
        PartLog.clear(part)
        return out
    }

    companion object {
        /** sha256 values currently being downloaded. */
        val busy: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Produces two lowercase hex characters per byte, the same form as the lowercased sha that
         * ensure compares against.
         */
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    }
}
