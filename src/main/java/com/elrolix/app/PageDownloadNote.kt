/*
 * Shows one progress notification per model pack, keyed by sha256, while the page downloads it.
 * at() posts progress at most every 700 ms, done() removes the notification, and companion
 * cancel() removes it and mutes at() for 15 s. Throttle and mute times live in companion maps
 * shared by every instance with the same sha, so a new instance for the same pack keeps the
 * timing. Texts follow the page language stored in lang.
 */
package com.elrolix.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Barre de progression d'un TÉLÉCHARGEMENT de modèle piloté par la PAGE. Vocabulaire fichier
 *  (« Téléchargement du modèle… ») et tap qui rouvre l'app.
 *  Throttle propre (700 ms) par sha. */
class PageDownloadNote(private val ctx: Context, spec: JSONObject) {
    /**
     * spec must contain sha256 and bytes; a missing key throws JSONException from getString or
     * getLong.
     */
    private val sha = spec.getString("sha256")
    private val total = spec.getLong("bytes")
    // ID stable par pack (24576+).
    private val id = 24_576 + (sha.hashCode() and 0x0FFF)
    /**
     * Falls back to the spec's "file" value, then to "model", when no indexed model uses this sha.
     */
    private val name = ModelIndex.modelsOf(ctx, sha).firstOrNull()?.let { ModelIndex.modelName(ctx, it) }
        ?: spec.optString("file", "model")

    // Action « Annuler » : voir [DownloadActions].
    private val cancelIntent = PendingIntent.getBroadcast(ctx, id,
        Intent(ctx, DownloadActions::class.java).setAction("page-cancel").putExtra("sha", sha)
            .putExtra("model", ModelIndex.modelsOf(ctx, sha).firstOrNull() ?: ""),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    companion object {
        // Langue de la PAGE, et non celle de l'appareil.
        @Volatile var lang: String? = null
        // Time of the last accepted at() per sha, in System.nanoTime.
        private val last = ConcurrentHashMap<String, Long>()
        private val muted = ConcurrentHashMap<String, Long>()   // sha → instant d'annulation

        /** L'utilisateur a annulé : on retire la notification aussitôt et on MET EN SOURDINE
         *  tout at() pendant [MUTE_NS], le temps que le téléchargement s'arrête. */
        fun cancel(ctx: Context, sha: String) {
            // Setting the mute first means that an at() passing the throttle once last is cleared
            // still finds the mute.
            muted[sha] = System.nanoTime()   // posée avant de vider last
            last.remove(sha)
            ctx.getSystemService(NotificationManager::class.java)
                .cancel(24_576 + (sha.hashCode() and 0x0FFF))
        }
        private const val MUTE_NS = 15_000_000_000L
    }

    /** Progression à [done] octets (throttle 700 ms). Rien si les notifications ne sont pas autorisées. */
    fun at(done: Long) {
        val now = System.nanoTime()
        // nanoTime is monotonic, so changing the wall clock cannot break the throttle. Example:
        // calls at 0.0 s, 0.5 s and 0.8 s post the first and the third.
        if (now - (last[sha] ?: 0L) < 700_000_000L) return
        val mutedAt = muted[sha]
        if (mutedAt != null) {
            if (now - mutedAt < MUTE_NS) return
            // An expired mute is removed, so later calls skip this check.
            muted.remove(sha)   // sourdine échue
        }
        // Stamped before the permission check, so the throttle applies even when nothing is
        // posted.
        last[sha] = now
        if (!Notifs.granted(ctx)) return
        // Langue de la PAGE, jamais celle de l'appareil.
        val pageLang = lang
        val lc = Notifs.localized(ctx, pageLang)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.notify(id, NotificationCompat.Builder(ctx, Notifs.CH_DL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(lc.getString(R.string.n_dl_title, name))
            .setContentText(lc.getString(R.string.n_dl_progress,
                Notifs.size(done, pageLang), Notifs.size(total, pageLang)))
            .setProgress(1000, (done * 1000L / total.coerceAtLeast(1)).toInt(), false)
            .setOnlyAlertOnce(true).setSilent(true)
            .setOngoing(false) // annulable : un geste la ferme
            .setGroup("tm-dl:$sha")
            .setTimeoutAfter(120_000)   // disparaît seule si plus aucune progression n'arrive
            .addAction(0, lc.getString(R.string.n_cancel), cancelIntent)
            .setContentIntent(Notifs.openIntent(ctx, null, id))
            .build())
    }

    /** Téléchargement terminé : la notif s'efface. */
    fun done() {
        // Clearing the stamp lets a new download of the same sha post at once; a mute, if any, is
        // left in place.
        last.remove(sha)
        ctx.getSystemService(NotificationManager::class.java).cancel(id)
    }
}
