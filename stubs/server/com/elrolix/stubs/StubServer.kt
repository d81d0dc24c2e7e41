/*
 * Stand-in for the HTTPS servers that the app's code names (the model mirror models.mirror.example,
 * the CDN models.vendor.example, huggingface.co and the update server vendor.example), none of
 * which can be reached here: one small static file server on 127.0.0.1:443 serving the folder
 * stubs/files for every host name. It honours Range (206 with Content-Range, 200 for a whole file)
 * and answers 404 for what it doesn't hold. Its certificate is made at start by okhttp-tls and
 * trusted by this JVM; stubs/hosts maps the names to 127.0.0.1 (-Djdk.net.hosts.file).
 */
package com.elrolix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubServer {
    val hosts = listOf("models.mirror.example", "models.vendor.example", "huggingface.co", "vendor.example")
    val root = File(System.getProperty("stubs.dir", "stubs"), "files")
    /** Every request served, as "host path range", for the tests to read. */
    val requests = CopyOnWriteArrayList<String>()
    /** A pause before each 16 KiB sent, as on a slow network (0: as fast as the machine goes). */
    @Volatile var chunkDelayMs = 0L
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val cert = HeldCertificate.Builder().commonName("stub server")
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        val serverSide = HandshakeCertificates.Builder().heldCertificate(cert).build()
        val clientSide = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.sslSocketFactory())
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 32).apply {
            httpsConfigurator = HttpsConfigurator(serverSide.sslContext())
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            createContext("/") { serve(it) }
            start()
        }
    }

    private fun serve(ex: HttpExchange) {
        ex.use {
            val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':').orEmpty()
            val path = ex.requestURI.path
            val range = ex.requestHeaders.getFirst("Range")
            requests.add("$host $path ${range.orEmpty()}".trim())
            val f = File(root, path.removePrefix("/"))
            if (path.contains("..") || !f.isFile) { ex.sendResponseHeaders(404, -1); return }
            val total = f.length()
            val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
            var from = 0L
            var to = total - 1
            if (m != null) {
                from = m.groupValues[1].toLong()
                if (m.groupValues[2].isNotEmpty()) to = minOf(to, m.groupValues[2].toLong())
                if (from > to) {
                    ex.responseHeaders.add("Content-Range", "bytes */$total")
                    ex.sendResponseHeaders(416, -1); return
                }
                ex.responseHeaders.add("Content-Range", "bytes $from-$to/$total")
            }
            val n = to - from + 1
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(if (m != null) 206 else 200, if (n == 0L) -1 else n)
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(from)
                val buf = ByteArray(16384)
                var left = n
                while (left > 0) {
                    val k = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                    if (k < 0) break
                    // Real time: Robolectric's clock stands still in Thread.sleep of sandboxed code.
                    if (chunkDelayMs > 0) TimeUnit.MILLISECONDS.sleep(chunkDelayMs)
                    ex.responseBody.write(buf, 0, k)
                    left -= k
                }
            }
        }
    }
}
