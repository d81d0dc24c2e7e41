/*
 * Bridges WebView camera and microphone prompts, and the app's own camera and notification
 * requests, to Android runtime permissions. onRequest keeps one PermissionRequest in pending and
 * asks the system for what is missing; onResult recognises its request codes and settles that
 * request through finish. withCamera keeps a single callback in cameraNext in the same way. Each
 * denial is recorded in shared preferences, and a repeated or silent refusal leads to a dialog
 * pointing at the app's settings. release denies whatever is still waiting.
 */
package com.elrolix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.webkit.PermissionRequest

// WebView nie przyznaje sam getUserMedia — robimy to tu na podstawie uprawnień systemowych
class WebPermissions(private val activity: Activity, private val ours: (Uri) -> Boolean) {
    companion object {
        /**
         * Only these three codes are claimed by onResult; any other code returns false so the
         * caller can handle it.
         */
        const val REQ_NOTIF = 9
        const val REQ_MEDIA = 21
        const val REQ_CAMERA = 22

        // czas ostatniej prośby systemowej: odmowa szybsza niż 400 ms znaczy,
        // że system nie pokazał dialogu
        @Volatile private var askedAt = 0L

        /**
         * Every system prompt in this class goes through here, so askedAt marks the moment
         * blockedNow measures from.
         */
        fun request(activity: Activity, perms: Array<String>, code: Int) {
            askedAt = SystemClock.elapsedRealtime()
            activity.requestPermissions(perms, code)
        }
        /**
         * Only these two WebView resources are supported; a request naming any other resource is
         * denied as a whole.
         */
        private val MAP = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO,
        )

        fun openSettings(activity: Activity) {
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                           Uri.fromParts("package", activity.packageName, null)))
            } catch (_: Exception) {}
        }

        // tekst zależny od uprawnień: wyłączony mikro to nie „kamera/mikrofon"
        fun settingsDialog(activity: Activity, perms: Collection<String>,
                           lang: String? = null) {
            if (activity.isFinishing || activity.isDestroyed) return
            val ctx = Notifs.localized(activity, lang)
            val cam = Manifest.permission.CAMERA in perms
            val mic = Manifest.permission.RECORD_AUDIO in perms
            val notif = perms.any { it == Manifest.permission.POST_NOTIFICATIONS }
            // Notifications win the title over camera and microphone; when neither camera nor
            // notifications is listed, the microphone text is used.
            val title = ctx.getString(when {
                notif -> R.string.p_off_notif
                cam && mic -> R.string.p_off_both
                cam -> R.string.p_off_cam
                else -> R.string.p_off_mic
            })
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(ctx.getString(
                    if (notif) R.string.p_off_notif_text else R.string.p_off_text))
                .setPositiveButton(ctx.getString(R.string.p_settings)) { _, _ -> openSettings(activity) }
                .setNegativeButton(ctx.getString(R.string.n_perm_no), null)
                .show()
        }
    }

    private var pending: PermissionRequest? = null
    private var cameraNext: ((Boolean) -> Unit)? = null

    private val prefs get() = activity.getSharedPreferences("tm", 0)
    fun granted(p: String) =
        activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun onRequest(r: PermissionRequest) {
        val wanted = r.resources.filter { it in MAP }
        // The request is denied unless ours accepts its origin and every resource is in MAP; video
        // plus any unmapped resource is refused even though video alone would pass.
        if (!ours(r.origin) || wanted.isEmpty() || wanted.size != r.resources.size) {
            r.deny(); return
        }
        pending?.deny()   // poprzednia prośba czeka bez callbacka, zwolnij ją
        pending = r
        // Permissions already held are dropped; if none remain, finish settles the request at once
        // without a system prompt.
        val perms = wanted.map { MAP.getValue(it) }.distinct().filter { !granted(it) }.toTypedArray()
        if (perms.isEmpty()) finish()
        else request(activity, perms, REQ_MEDIA)
    }

    /**
     * The slot is cleared only when the cancelled request is the one held, and deny is not called
     * on it.
     */
    fun onCanceled(r: PermissionRequest) { if (pending === r) pending = null }

    // zwalnia oczekujące prośby — odmową
    fun release() {
        pending?.deny(); pending = null
        cameraNext?.invoke(false); cameraNext = null
    }

    // prosi o CAMERA, jeśli trzeba, i woła next z wynikiem
    fun withCamera(next: (granted: Boolean) -> Unit) {
        if (granted(Manifest.permission.CAMERA)) { next(true); return }
        cameraNext?.invoke(false)   // poprzednie czeka, odmów zamiast osierocić
        cameraNext = next
        request(activity, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    }

    // true gdy wynik należy do nas (media/kamera/powiadomienia)
    fun onResult(code: Int, perms: Array<String>, results: IntArray): Boolean {
        if (code != REQ_MEDIA && code != REQ_CAMERA && code != REQ_NOTIF) return false
        // If results is shorter than perms, the entries without a result count as denied.
        val denied = perms.filterIndexed { i, _ -> (results.getOrNull(i) ?: -1) != PackageManager.PERMISSION_GRANTED }
        // blockedNow also records every denial in preferences, including those that do not lead to
        // the settings dialog.
        val blocked = blockedNow(denied)
        if (code == REQ_MEDIA) finish()
        else if (code == REQ_CAMERA) { val n = cameraNext; cameraNext = null; n?.invoke(denied.isEmpty()) }
        // trwale odrzucone: odeślij do ustawień
        if (blocked.isNotEmpty()) settingsDialog(activity, blocked)
        return true
    }

    // uprawnienia odrzucone na stałe: odmówione już wcześniej albo bez
    // pokazania dialogu, i bez rationale; każdą odmowę zapisujemy
    private fun blockedNow(denied: List<String>): List<String> {
        // One editor collects all the denial flags and is applied once, after filtering.
        val ed = prefs.edit()
        // odpowiedź w < 400 ms: system odmówił bez pokazania dialogu
        val fromDialog = SystemClock.elapsedRealtime() - askedAt < 400
        return denied.filter {
            // The value is read from the stored preferences, not from this editor, so on a
            // permission's first denial known is false. Example: a dialog answered after 3 s gives
            // fromDialog false and nothing blocked; a later denial finds known true and blocks
            // when no rationale is due.
            val known = prefs.getBoolean("denied:$it", false)
            ed.putBoolean("denied:$it", true)
            (known || fromDialog) && !activity.shouldShowRequestPermissionRationale(it)
        }.also { ed.apply() }
    }

    private fun finish() {
        val p = pending ?: return
        pending = null
        // The request is granted only when every resource's permission is now held; video and
        // audio with only CAMERA allowed is denied entirely.
        val grant = p.resources.filter { MAP[it]?.let(::granted) == true }
        if (grant.size == p.resources.size) p.grant(grant.toTypedArray()) else p.deny()
    }
}
