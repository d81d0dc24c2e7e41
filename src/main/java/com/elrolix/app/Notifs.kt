/*
 * Gathers the notification helpers shared by download, inference and result notices: it registers
 * the four channels, builds a Context whose strings follow the page's language, throttles the
 * notification permission prompt, builds the PendingIntent that reopens MainActivity, and formats
 * byte counts and remaining time. The shared activity reference and appVisible flag are set from
 * outside; askOnce can only prompt while a live activity is held. Strings meant for eta() should
 * come from a Context returned by localized(), so that they match the page language.
 */
package com.elrolix.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

/** Helpers de notifications partagés : les 4 canaux, la localisation de la langue page dans le
 *  Context de notification (l'appareil peut être en français alors que la page est en espagnol),
 *  la formulation des tailles et de l'ETA. */
object Notifs {
    /**
     * These IDs are what the system keys the user's per-channel settings on, so renaming one
     * creates a new channel instead of updating the old one.
     */
    const val CH_DL = "downloads"      // progression téléchargement (silencieuse)
    const val CH_RUN = "running"       // progression d'inférence (silencieuse)
    const val CH_DONE = "results"      // notification de fin (rappel "votre fichier est prêt")
    const val CH_PREP = "model-prep"   // préparation du modèle ONNX (silencieuse)

    /** Activité de premier plan (prompt différé d'autorisation) et visibilité de l'app. */
    @Volatile var activity: WeakReference<Activity>? = null
    /**
     * Volatile so that a write made on one thread is seen by readers on any other thread without
     * locking.
     */
    @Volatile var appVisible = false

    /** Crée les 4 canaux (idempotent). */
    fun channels(ctx: Context) {
        // Recreating an existing channel ID keeps the user's importance and sound choices and only
        // refreshes the name, so calling this at every start is harmless.
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                // Silencieuses : un download/run = 1 notif mise à jour en continu, on ne veut
                // pas de son à chaque rafale de progression.
                NotificationChannel(CH_DL, ctx.getString(R.string.n_ch_dl), NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) },
                NotificationChannel(CH_RUN, ctx.getString(R.string.n_ch_run), NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) },
                // Normale : c'est le rappel utile ("ouvrir le fichier / continuer") → son + vibration.
                NotificationChannel(CH_DONE, ctx.getString(R.string.n_ch_done), NotificationManager.IMPORTANCE_DEFAULT),
                // Préparation du modèle : importance normale, mais SANS son ni vibration.
                NotificationChannel(CH_PREP, ctx.getString(R.string.n_ch_prep), NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { setSound(null, null); enableVibration(false) },
            ))
    }

    /** Context localisé dans la langue de la PAGE, restreint aux 7 langues de l'app.
     *  Base régionalisée (pt-BR…) normalisée sur la base ; autre langue/absente → Context inchangé. */
    fun localized(ctx: Context, lang: String?): Context {
        // Trace: "pt-BR" lowercases to "pt-br", is cut to "pt" and is kept; "it" is not in LANGS
        // and null short-circuits, and both return ctx unchanged.
        val code = lang?.lowercase()?.substringBefore('-')?.takeIf { it in LANGS } ?: return ctx
        // Copies the current configuration so that only the locale differs; the caller's Context
        // is never modified.
        val conf = Configuration(ctx.resources.configuration)
        // indonésien : Android historique la code "in".
        conf.setLocale(Locale.forLanguageTag(if (code == "id") "in" else code))
        // The returned Context is used only to resolve localized strings, not to show UI.
        return ctx.createConfigurationContext(conf)
    }
    private val LANGS = setOf("en", "fr", "es", "pt", "de", "id", "ar")

    /** L'utilisateur autorise-t-il les notifications de l'app ? (sous 13 : toujours ;
     *  à partir de 13 : via la permission runtime). */
    fun granted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Propose d'autoriser les notifications, au plus 3 fois et au plus 1 fois par semaine.
     *  Les textes suivent la langue de la page. Après un refus définitif, renvoie vers les
     *  réglages (voir [WebPermissions]). */
    fun askOnce(ctx: Context, lang: String?) {
        // Returns at once when notifications are already allowed, and below Android 13, which has
        // no runtime prompt.
        if (granted(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val prefs = ctx.getSharedPreferences("tm", Context.MODE_PRIVATE)
        // Migration : un ancien "notifAsked" compte comme la 1ʳᵉ tentative.
        val asks = prefs.getInt("notifAsks", if (prefs.getBoolean("notifAsked", false)) 1 else 0)
        val now = System.currentTimeMillis()
        // Example: asks=2 and the last ask was 3 days ago, so 259,200,000 ms is under 604,800,000
        // ms and nothing happens; notifAskedAt defaults to 0, so a first ask always passes.
        if (asks >= 3 || now - prefs.getLong("notifAskedAt", 0L) < 7 * 86_400_000L) return
        // Without a live activity the method returns before writing anything, so the attempt is
        // not used up.
        val host = (activity ?: return).get() ?: return
        // The attempt is recorded before the dialog appears, so it still counts if the activity
        // finishes first or the user dismisses the dialog.
        prefs.edit().putInt("notifAsks", asks + 1).putLong("notifAskedAt", now).apply()
        val ui = localized(ctx, lang)
        val perm = Manifest.permission.POST_NOTIFICATIONS
        // The dialog must be built on the main thread, while askOnce may run on any thread.
        host.runOnUiThread {
            // The activity may have finished between scheduling this block and running it.
            if (host.isFinishing || host.isDestroyed) return@runOnUiThread
            // A recorded denial with no rationale to show means the system will not show its
            // prompt again, so only the app settings screen can re-enable notifications.
            if (prefs.getBoolean("denied:$perm", false) &&
                !host.shouldShowRequestPermissionRationale(perm)) {
                WebPermissions.settingsDialog(host, listOf(perm), lang)   // refus définitif : réglages
                return@runOnUiThread
            }
            AlertDialog.Builder(host)
                .setTitle(ui.getString(R.string.n_perm_title))
                .setMessage(ui.getString(R.string.n_perm_text))
                .setPositiveButton(ui.getString(R.string.n_perm_yes)) { _, _ ->
                    WebPermissions.request(host, arrayOf(perm), WebPermissions.REQ_NOTIF) }
                .setNegativeButton(ui.getString(R.string.n_perm_no), null)
                .show()
        }
    }

    /** Intent qui rouvre l'app sur [url] si elle est sous un de nos domaines, sinon l'écran
     *  courant ; FLAG_ACTIVITY_CLEAR_TOP pour ne pas empiler. */
    fun openIntent(ctx: Context, url: String?, req: Int): PendingIntent {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top of the stack receives the
        // intent through onNewIntent instead of a second copy being created.
        val ui = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Only a URL starting with one of the two fixed https prefixes is passed as the tm.open
        // extra; any other URL, or null, just brings the activity forward.
        if (url != null && (url.startsWith("https://elrolix.example/")
                || url.startsWith("https://appassets.androidplatform.net/"))) ui.putExtra("tm.open", url)
        // Extras do not distinguish PendingIntents, so req does; with FLAG_UPDATE_CURRENT, two
        // notifications that share a req share the latest extras.
        return PendingIntent.getActivity(ctx, req, ui,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Taille formulée dans la langue donnée. */
    fun size(b: Long, lang: String? = null): String {
        // A null or empty lang formats with English conventions.
        val loc = Locale.forLanguageTag(lang?.takeIf { it.isNotEmpty() } ?: "en")
        // French labels switch to Go, Mo and ko; the decimal separator follows the locale on its
        // own.
        val fr = loc.language == "fr"
        fun f(x: Double, d: Int) =
            NumberFormat.getNumberInstance(loc).apply { maximumFractionDigits = d; minimumFractionDigits = 0 }.format(x)
        // Units are decimal (1e9, 1e6, 1e3), not powers of 1024. Below one megabyte the value is
        // whole kilobytes with a floor of 1, so 0 and 400 bytes both show "1 kB", and 1,500 bytes
        // rounds to "2 kB".
        return when {
            // Example: 1,234,567,890 bytes shows "1.23 GB" in English and "1,23 Go" in French;
            // 15,500,000 bytes on the next branch shows "15.5 MB".
            b >= 1_000_000_000 -> f(b / 1e9, 2) + if (fr) " Go" else " GB"
            b >= 1_000_000 -> f(b / 1e6, 1) + if (fr) " Mo" else " MB"
            else -> f(maxOf(1.0, (b / 1e3).roundToLong().toDouble()), 0) + if (fr) " ko" else " kB"
        }
    }

    /** Durée restante en clair via les chaînes [lc] (Context localisé). */
    fun eta(lc: Context, secs: Long): String =
        if (secs >= 60) lc.getString(R.string.n_min, ((secs + 30) / 60).toInt())
        else lc.getString(R.string.n_sec, secs.coerceAtLeast(1).toInt())
}
