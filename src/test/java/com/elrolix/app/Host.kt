/*
 * The host's part under Robolectric, shared by the tests and the start command (StartApp): what
 * Android itself would do and Robolectric does not (the stub servers, the manifest's WorkManager
 * InitializationProvider, a validated Wi-Fi network), MainActivity launched, and the page's part:
 * messages posted to the bridge that MainActivity holds, replies collected as they come.
 */
package com.elrolix.app

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.startup.InitializationProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.elrolix.stubs.StubServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Starts the app as Android would: servers and network there, WorkManager from its provider.
     *  Without [updateCheck], the day's update check counts as done: its thread could outlive a
     *  short test and post its dialog into the next test's setup, before that test's application. */
    fun start(intent: Intent = Intent(app, MainActivity::class.java), updateCheck: Boolean = false): MainActivity =
        launch(intent, updateCheck).get()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java), updateCheck: Boolean = false): ActivityController<MainActivity> {
        StubServer.start()
        StubServer.chunkDelayMs = 0
        services.clear()
        StubServer.requests.clear()
        ModelStore.busy.clear()
        ModelParts.mode = "auto"
        PageDownloadNote.lang = null
        giveNetwork()
        giveMemory()
        // Where Android would have unpacked the app's native libraries (libtmllm.so).
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        startWorkManager()
        if (!updateCheck) app.getSharedPreferences("tm", 0).edit().putLong("updAt", System.currentTimeMillis()).commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    // The singletons of an earlier test's application are dropped, then the manifest's provider
    // starts WorkManager for this one.
    private fun startWorkManager() {
        for ((cls, fields) in listOf("androidx.work.impl.WorkManagerImpl" to listOf("sDefaultInstance", "sDelegatedInstance"),
                "androidx.startup.AppInitializer" to listOf("sInstance")))
            for (f in fields) Class.forName(cls).getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elrolix.app.androidx-startup")
    }

    private fun giveNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // The machine's own memory, as Android would report a phone's.
    private fun giveMemory() {
        val kb = File("/proc/meminfo").readLines().associate { l ->
            l.substringBefore(':') to (l.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L) }
        val mi = ActivityManager.MemoryInfo()
        mi.totalMem = kb.getValue("MemTotal") * 1024
        mi.availMem = kb.getValue("MemAvailable") * 1024
        shadowOf(app.getSystemService(ActivityManager::class.java)!!).setMemoryInfo(mi)
    }

    /** Lets the main looper run what other threads posted, with the clock moving on, and starts
     *  or stops the app's services as Android would. */
    fun idle(ms: Long = 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runServices()
        Thread.sleep(ms)
    }

    // The services the app starts, one instance a class, as Android keeps them.
    val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Starts [cls] as Android would; a null [intent] is a sticky restart after the process died. */
    @Suppress("UNCHECKED_CAST")
    fun startService(cls: Class<out Service>, intent: Intent?): ServiceController<out Service> {
        val c = services.getOrPut(cls.name) { Robolectric.buildService(cls as Class<Service>, intent).create() }
        if (intent != null) c.withIntent(intent).startCommand(0, ++startId)
        else c.get().onStartCommand(null, 0, ++startId)
        if (shadowOf(c.get()).isStoppedBySelf) services.remove(cls.name)?.destroy()
        return c
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val sa = shadowOf(app)
        while (true) {
            val i = sa.nextStartedService ?: break
            val cls = i.component?.className ?: continue
            startService(Class.forName(cls) as Class<out Service>, i)
        }
        while (true) services.remove((sa.nextStoppedService ?: break).component?.className)?.destroy()
    }

    /** Idles until [done] holds or [seconds] pass. */
    fun until(seconds: Long = 60, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) { if (done()) return true; idle() }
        return done()
    }

    /** A GET from the page's WebView, through MainActivity's WebViewClient. */
    fun fetch(a: MainActivity, url: String, range: String? = null): WebResourceResponse? {
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = if (range != null) mapOf("Range" to range) else emptyMap()
        }
        return shadowOf(a.web).webViewClient.shouldInterceptRequest(a.web, req)
    }
}

/** The last shown dialog with that title, or null. */
fun dialog(title: String): android.app.AlertDialog? = org.robolectric.shadows.ShadowDialog.getShownDialogs()
    .filterIsInstance<android.app.AlertDialog>().lastOrNull { shadowOf(it).title?.toString() == title }

/** The catalog's files (src/main/assets/model-index.json), as the stub server holds them. */
object Files {
    const val PACK = "377c7f8533fedb4fa6c4fb51a3b67c89f90822be5bcadb72882b6fb492d8b491"
    const val SEG = "b5512333580a048723a729ad1a48908c7ca2ab7d506acff5c205879579c61e46"
    const val SEG16 = "e4a0a92230a8611af473fef7df9f05893cb742bfaf4bce0488af4b65d920e934"
    const val GGUF = "00e6703a3950a92476acefcc4e7447e0428b353a1fede322b8d6a56d0c3e4356"
    const val HIDDEN = "d73f99e37e6fe38b4c8b90620a95d0369baf5db8ca5bc8a2ec1310fb697f68ab"
    const val HF = "59a2107ba71af484c0676de74f54ead1927392118aa8f75a3e2c073fa7ae22c6"

    fun served(path: String) = java.io.File(StubServer.root, path).readBytes()
    fun spec(sha: String): JSONObject = ModelIndex.spec(Host.app, sha)
    fun stored(sha: String) = ModelStore(Host.app).fileFor(sha, spec(sha).getString("file"))
}

/** One reply or event from the bridge, its payload decoded from b64. */
class Reply(val h: JSONObject, val payload: ByteArray) {
    val final get() = h.has("ok") || h.has("error")
    override fun toString() = JSONObject(h.toString()).apply {
        if (has("b64")) put("b64", "(${payload.size} bytes)") }.toString()
}

/** The page's side of the bridge. */
class Page(val activity: MainActivity, private val onReply: (Reply) -> Unit = {}) {
    val replies = CopyOnWriteArrayList<Reply>()
    private var next = 1
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = got(JSONObject(message))
        override fun postMessage(arrayBuffer: ByteArray) {
            val f = Frame.decode(arrayBuffer); got(f.header, f.payload)
        }
    }

    private fun got(h: JSONObject, payload: ByteArray? = null) {
        val r = Reply(h, payload ?: h.optString("b64").takeIf { it.isNotEmpty() }
            ?.let { Base64.decode(it, Base64.NO_WRAP) } ?: ByteArray(0))
        replies.add(r); onReply(r)
    }

    /** Posts one message as the page would; returns its id. */
    fun post(h: JSONObject, payload: ByteArray = ByteArray(0)): Int {
        if (!h.has("id")) h.put("id", next++)
        if (payload.isNotEmpty()) h.put("b64", Base64.encodeToString(payload, Base64.NO_WRAP))
        activity.bridge.onPostMessage(activity.web, WebMessageCompat(h.toString()),
            Uri.parse(BuildConfig.START_URL), true, proxy)
        return h.getInt("id")
    }

    /** Everything that came for [id] so far. */
    fun of(id: Int) = replies.filter { it.h.optInt("id") == id }

    /** Waits for the final reply (ok or error) to [id]. */
    fun await(id: Int, seconds: Long = 120): Reply {
        Host.until(seconds) { of(id).any { it.final } }
        return of(id).firstOrNull { it.final } ?: error("no reply to $id in $seconds s")
    }

    /** Posts and waits for the final reply. */
    fun call(h: JSONObject, payload: ByteArray = ByteArray(0), seconds: Long = 120) = await(post(h, payload), seconds)

    fun call(json: String, payload: ByteArray = ByteArray(0)) = call(JSONObject(json), payload)
}
