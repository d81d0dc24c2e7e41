/*
 * Shows a single-choice dialog of five localized reasons on the current activity. On Send, it
 * builds a plain-text mail body from the reason, the page URL and fields of h, then hands that
 * body to a mail app through a mailto: intent. All strings follow the page's lang, not the device
 * default.
 */
package com.elrolix.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import org.json.JSONObject

// "Report" dialog: the user picks a reason and the app opens a pre-filled
// mailto: intent with the reason, the current page URL and an excerpt of the
// content. The address comes from ModelIndex.routes(ctx).report.to, with a
// fixed fallback.
object Reports {
    fun open(ctx: Context, h: JSONObject, lang: String?, pageUrl: String?) {
        // Without a live activity there is nowhere to show the dialog, so the call does nothing.
        val act = Notifs.activity?.get() ?: return
        val loc = Notifs.localized(act, lang)
        val ids = intArrayOf(R.string.r_offensive, R.string.r_sexual, R.string.r_dangerous,
            R.string.r_false, R.string.r_other)
        // A missing report route and an empty to value both fall back to the fixed address.
        val to = ModelIndex.routes(ctx).optJSONObject("report")?.optString("to")
            .orEmpty().ifEmpty { "contact@app.example" }
        act.runOnUiThread {
            // Starts at 0 to match the preselected first item; only a click on another item
            // changes it.
            var choice = 0
            AlertDialog.Builder(act)
                .setTitle(loc.getString(R.string.r_title))
                .setSingleChoiceItems(ids.map { loc.getString(it) }.toTypedArray(), 0) { _, w -> choice = w }
                .setNegativeButton(loc.getString(R.string.r_cancel), null)
                .setPositiveButton(loc.getString(R.string.r_send)) { _, _ ->
                    val reason = loc.getString(ids[choice])
                    val version = try { act.packageManager.getPackageInfo(act.packageName, 0).versionName } catch (e: Exception) { "?" }
                    val body = buildString {
                        append("Reason: ").append(reason).append('\n')
                        append("Page: ").append(pageUrl.orEmpty()).append('\n')
                        append("Kind: ").append(h.optString("kind")).append('\n')
                        if (h.optString("model").isNotEmpty()) append("Model: ").append(h.optString("model")).append('\n')
                        // Local blob:/data: media URLs are left out of the mail.
                        if (h.optString("media").isNotEmpty() && !h.optString("media").startsWith("blob:") && !h.optString("media").startsWith("data:"))
                            append("Media: ").append(h.optString("media")).append('\n')
                        append("App: elrolix ").append(version).append(", Android ").append(Build.VERSION.RELEASE).append('\n')
                        append('\n').append("Content (excerpt):").append('\n')
                        // The excerpt is capped at 600 characters; the Kind and excerpt sections
                        // are always written, even when empty.
                        append(h.optString("excerpt").take(600))
                        append('\n').append('\n')
                    }
                    // SENDTO with a bare mailto: URI limits the handlers to mail apps; the
                    // recipient and subject travel as extras.
                    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
                        putExtra(Intent.EXTRA_SUBJECT, "[elrolix app] Report: $reason")
                        putExtra(Intent.EXTRA_TEXT, body)
                    }
                    // startActivity throws when no app handles the intent, so the thanks toast
                    // shows only after a successful start and the no-mail toast otherwise.
                    try { act.startActivity(mail); Toast.makeText(act, loc.getString(R.string.r_thanks), Toast.LENGTH_SHORT).show() }
                    catch (e: Exception) { Toast.makeText(act, loc.getString(R.string.r_nomail), Toast.LENGTH_LONG).show() }
                }
                .show()
        }
    }
}
