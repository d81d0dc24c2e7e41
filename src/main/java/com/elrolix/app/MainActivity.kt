/*
 * The app's start: one WebView showing the web app at BuildConfig.START_URL, with NativeBridge
 * attached for the page's origin, model parts served by ModelParts, camera and microphone prompts
 * through WebPermissions, the page's file input (with the camera when it asks for capture), the
 * page's colour on the bars, the daily update check and, when launched with a "bench" extra, the
 * benchmark runner on that spec file.
 */
package com.elrolix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var web: WebView
    lateinit var bridge: NativeBridge
    private lateinit var perms: WebPermissions
    // The page's file input waiting for a chooser or camera result, and the photo's uri.
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var photo: Uri? = null
    // The renderer policy the WebView started with, restored when no job runs any more.
    private var defaultPriority = WebView.RENDERER_PRIORITY_IMPORTANT
    private var defaultWaived = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifs.channels(this)
        Notifs.activity = WeakReference(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        defaultPriority = web.rendererRequestedPriority
        defaultWaived = web.rendererPriorityWaivedWhenNotVisible
        setContentView(web)
        val origin = Uri.parse(BuildConfig.START_URL)
        val ours = "${origin.scheme}://${origin.authority}"
        perms = WebPermissions(this) { "${it.scheme}://${it.authority}" == ours }
        bridge = NativeBridge(this) { color -> theme(color) }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "tmNative", setOf(ours), bridge)
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                ModelParts.serve(this@MainActivity, request)
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) = perms.onRequest(request)
            override fun onPermissionRequestCanceled(request: PermissionRequest) = perms.onCanceled(request)
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>,
                                           params: FileChooserParams): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                photo = null
                if (params.isCaptureEnabled) perms.withCamera { ok ->
                    if (!ok) { fileCallback?.onReceiveValue(null); fileCallback = null; return@withCamera }
                    val f = File(cacheDir, "camera/photo-${System.currentTimeMillis()}.jpg")
                    f.parentFile?.mkdirs()
                    val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", f)
                    photo = uri
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_FILE)
                } else startActivityForResult(params.createIntent(), REQ_FILE)
                return true
            }
        }
        web.loadUrl(intent.getStringExtra("tm.open") ?: TaskService.Pending.takeUrl(this) ?: BuildConfig.START_URL)
        UpdateCheck.maybe(this)
        intent.getStringExtra("bench")?.let { BenchRunner(this, File(it)).start() }
    }

    // The page's colour, such as "#1e88e5", on the status and navigation bars.
    private fun theme(color: String) {
        val c = try { Color.parseColor(color) } catch (_: Exception) { return }
        window.statusBarColor = c
        window.navigationBarColor = c
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("tm.open")?.let { web.loadUrl(it) }
    }

    override fun onStart() { super.onStart(); Notifs.appVisible = true }

    override fun onStop() { super.onStop(); Notifs.appVisible = false }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        if (!perms.onResult(code, permissions, results)) super.onRequestPermissionsResult(code, permissions, results)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        if (code != REQ_FILE) return super.onActivityResult(code, result, data)
        val cb = fileCallback ?: return
        fileCallback = null
        val shot = photo
        photo = null
        cb.onReceiveValue(if (result != RESULT_OK) null else if (shot != null) arrayOf(shot) else picked(data))
    }

    // The files a chooser returned: several in its clip data, or one as its data.
    private fun picked(data: Intent?): Array<Uri>? {
        val clip = data?.clipData ?: return data?.data?.let { arrayOf(it) }
        return Array(clip.itemCount) { clip.getItemAt(it).uri }
    }

    override fun onDestroy() {
        perms.release()
        fileCallback?.onReceiveValue(null); fileCallback = null
        if (Notifs.activity?.get() === this) Notifs.activity = null
        super.onDestroy()
    }

    companion object {
        private const val REQ_FILE = 31
        private val main = Handler(Looper.getMainLooper())

        /** While page jobs run in the background, the page's renderer keeps an important priority. */
        fun keepRendererAwake(on: Boolean) {
            main.post {
                val a = Notifs.activity?.get() as? MainActivity ?: return@post
                if (on) a.web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                else a.web.setRendererPriorityPolicy(a.defaultPriority, a.defaultWaived)
            }
        }

        /** Asks the live page to apply [action] to its download of [model]; done(true) only when
         *  the page says it did, done(false) at once without a live page. */
        fun pageDownloadAction(action: String, sha: String, model: String, done: (Boolean) -> Unit) {
            val a = Notifs.activity?.get() as? MainActivity
            if (a == null || a.isFinishing || a.isDestroyed) { done(false); return }
            val args = listOf(action, sha, model).joinToString(",") { JSONObject.quote(it) }
            main.post {
                a.web.evaluateJavascript("!!(window.tmPageDownload && window.tmPageDownload($args))") {
                    done(it == "true")
                }
            }
        }
    }
}
