/*
 * Checks at most once a day whether a remote JSON file advertises a newer build and, if so, shows
 * a dialog that opens its download link. maybe stamps the check time in preferences, fetches on a
 * background thread, filters the reply by version number and link host, and switches to the UI
 * thread only to build the dialog.
 */
package com.elrolix.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateCheck {
    private const val SRC = "https://vendor.example/app/version.json"
    /**
     * Milliseconds in a day: 24 × 3,600,000 = 86,400,000.
     */
    private const val DAY = 24L * 3_600_000L

    // raz na dobę, w tle
    fun maybe(activity: Activity) {
        val p = activity.getSharedPreferences("tm", 0)
        val now = System.currentTimeMillis()
        if (now - p.getLong("updAt", 0L) < DAY) return
        // The stamp is written before the fetch, so a failed or rejected check still waits a full
        // day before the next try.
        p.edit().putLong("updAt", now).apply()
        Thread {
            val info = try { fetch() } catch (e: Exception) {
                Log.w("tmnative", "update check: ${e.message}"); null
            } ?: return@Thread
            // A missing versionCode reads as 0 and is skipped, like any value up to this build's own.
            if (info.optLong("versionCode") <= BuildConfig.VERSION_CODE) return@Thread
            // najpierw zweryfikuj link, dopiero potem go pokazuj (fail-safe)
            val url = Uri.parse(info.optString("url"))
            if (url.scheme != "https" || url.host !in setOf("vendor.example", "models.vendor.example")) return@Thread
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // Integer division truncates, so 25,900,000 bytes shows as 25.
                val mb = info.optLong("bytes") / 1_000_000
                AlertDialog.Builder(activity)
                    .setTitle(R.string.upd_title)
                    .setMessage(activity.getString(R.string.upd_text, info.optString("versionName"), mb.toString()))
                    .setPositiveButton(R.string.upd_get) { _, _ ->
                        try { activity.startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) {}
                    }
                    .setNegativeButton(R.string.n_perm_no, null)
                    .show()
            }
        }.start()
    }

    private fun fetch(): JSONObject? {
        val conn = URL(SRC).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        // Redirects are not followed, so a 3xx reply fails the 200 test and yields null.
        conn.instanceFollowRedirects = false
        return try {
            if (conn.responseCode != 200) null
            else JSONObject(conn.inputStream.bufferedReader().readText().take(16_384))
        } finally { conn.disconnect() }
    }
}
