/*
 * Handles the download notification's actions for the download named by the sha extra. A
 * page-cancel is passed to MainActivity, and goAsync keeps the receiver alive until MainActivity
 * answers. Pause, resume and cancel work together through a paused marker file, the unique
 * WorkManager job, the notification and the saved spec file.
 */
package com.elrolix.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import org.json.JSONObject

/** Pause / resume / cancel actions from the download notification. */
class DownloadActions : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Intents without a sha are ignored.
        val sha = intent.getStringExtra("sha") ?: return
        // Page download cancellation is handled by MainActivity; the receiver stays alive until it reports back.
        if (intent.action == "page-cancel") {
            val pending = goAsync()
            val model = intent.getStringExtra("model") ?: ""
            // The callback must finish the pending result on every path, or the broadcast is never
            // completed; if the cancel fails, the page is aborted through ModelParts instead.
            MainActivity.pageDownloadAction("cancel", sha, model) { ok ->
                if (!ok) ModelParts.abortPage(sha)
                PageDownloadNote.cancel(ctx, sha)
                pending.finish()
            }
            return
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (intent.action == "pause") {
            // Only pause creates the marker, and it is made before the work is cancelled; every
            // other action deletes it.
            DownloadWorker.pausedFile(ctx, sha).createNewFile()
        } else {
            DownloadWorker.pausedFile(ctx, sha).delete()
        }
        // Pause, cancel and any unknown action all stop the running work, but resume leaves it
        // running.
        if (intent.action != "resume") WorkManager.getInstance(ctx).cancelUniqueWork(DownloadWorker.work(sha))
        if (intent.action == "cancel") {
            // The notification id is 12288 plus the low 12 bits of the sha hash, which gives 12288
            // to 16383; different shas can share an id.
            nm.cancel(12288 + (sha.hashCode() and 0xFFF))
            ModelStore(ctx).dir.listFiles { f -> f.name.startsWith(sha) && (f.name.endsWith(".part") || f.name.endsWith(".part.ok")) }
                ?.forEach { it.delete() }
            DownloadWorker.specFile(ctx, sha).delete()
        } else if (intent.action == "pause") {
            val spec = JSONObject(DownloadWorker.specFile(ctx, sha).readText())
            val id = 12288 + (sha.hashCode() and 0xFFF)
            // By Kotlin precedence this is ((4096 + h) shl 2) or 1, so h = 5 gives 16405; cancel
            // uses or 2, so each sha gets two different request codes.
            val resume = PendingIntent.getBroadcast(ctx, 4096 + (sha.hashCode() and 0xFFF) shl 2 or 1,
                Intent(ctx, DownloadActions::class.java).setAction("resume").putExtra("sha", sha),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val cancel = PendingIntent.getBroadcast(ctx, 4096 + (sha.hashCode() and 0xFFF) shl 2 or 2,
                Intent(ctx, DownloadActions::class.java).setAction("cancel").putExtra("sha", sha),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // The name comes from the first model, then from the sha itself, then from the spec's
            // file field.
            val name = ModelIndex.modelName(ctx, ModelIndex.modelsOf(ctx, sha).firstOrNull() ?: sha) ?: spec.optString("file")
            nm.notify(id, NotificationCompat.Builder(ctx, Notifs.CH_DL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(ctx.getString(R.string.n_dl_paused, name))
                .setSilent(true)
                .addAction(0, ctx.getString(R.string.n_resume), resume)
                .addAction(0, ctx.getString(R.string.n_cancel), cancel)
                .build())
        } else if (intent.action == "resume") {
            nm.cancel(12288 + (sha.hashCode() and 0xFFF))
            val spec = JSONObject(DownloadWorker.specFile(ctx, sha).readText())
            DownloadWorker.enqueue(ctx, spec, spec.optString("file", "model"), null)
        }
    }
}
