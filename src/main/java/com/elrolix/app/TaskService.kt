/*
 * Keeps running jobs in a process-wide registry and ties them to two foreground services, one for
 * short jobs and one for long ones. begin registers a job and starts the matching service, whose
 * onStartCommand posts the ongoing notification, and progress replaces that notification. end
 * unregisters the job, stops its service once no job of that kind remains, and may post a result
 * notification. Pending saves a long job in preferences so that a sticky restart can report it and
 * takeUrl can reopen its page.
 */
package com.elrolix.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// Foreground service that keeps running jobs alive while the app is in the
// background; it is stopped when the last job of its kind ends.
// Long jobs run under LongTaskService.
open class TaskService : Service() {
    /**
     * long picks the service, notification id and channel; url is the page opened from
     * notifications and the value Pending saves; cancel runs on the Cancel action or on a
     * foreground timeout.
     */
    class Job(val id: String, val kind: String, val lang: String?, val url: String?, val long: Boolean = false, val cancel: () -> Unit)

    /**
     * Decides which jobs an instance serves, its notification id and foreground type, and whether
     * it asks to be restarted.
     */
    protected open val long = false

    companion object {
        // Jobs registered in this process, by id.
        private val jobs = ConcurrentHashMap<String, Job>()

        fun begin(ctx: Context, job: Job) {
            // The job is registered before the service starts so that onStartCommand finds it;
            // otherwise the service would stop itself at once.
            jobs[job.id] = job
            if (job.long) Pending.save(ctx, job)
            try { ctx.startForegroundService(Intent(ctx, serviceOf(job.long))) } catch (_: Exception) {}
            MainActivity.keepRendererAwake(true)
        }

        fun progress(ctx: Context, id: String, text: String, fraction: Double = -1.0) {
            val job = jobs[id] ?: return
            // An unknown id, such as one already ended, or a missing notification permission
            // leaves the notification untouched.
            if (!Notifs.granted(ctx)) return
            ctx.getSystemService(NotificationManager::class.java)
                .notify(nidOf(job.long), running(ctx, job, text.ifEmpty { null }, fraction))
        }

        fun end(ctx: Context, id: String, ok: Boolean, firstLine: String? = null, picture: Bitmap? = null) {
            val job = jobs.remove(id) ?: return
            if (job.long) Pending.clear(ctx)
            // A service stops only when no job of its kind is left, and the renderer is released
            // only when no job at all is left.
            if (jobs.values.none { it.long == job.long }) ctx.stopService(Intent(ctx, serviceOf(job.long)))
            if (jobs.isEmpty()) MainActivity.keepRendererAwake(false)
            // A result notification is posted only for a success while the app is not visible and
            // notifications are allowed; its id is the hash of the job id.
            if (!ok || Notifs.appVisible || !Notifs.granted(ctx)) return
            val loc = Notifs.localized(ctx, job.lang)
            val n = NotificationCompat.Builder(ctx, Notifs.CH_DONE)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(loc.getString(R.string.n_done_title))
                .setContentText(firstLine?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(120))
                .setAutoCancel(true)
                .setContentIntent(Notifs.openIntent(ctx, job.url, id.hashCode()))
            // A picture takes priority over text. The cast selects the Bitmap overload so the
            // large icon is hidden when expanded. Collapsed text is the first non-blank line up to
            // 120 characters.
            if (picture != null) n.setLargeIcon(picture).setStyle(NotificationCompat.BigPictureStyle().bigPicture(picture).bigLargeIcon(null as Bitmap?))
            else if (firstLine != null) n.setStyle(NotificationCompat.BigTextStyle().bigText(firstLine.take(400)))
            ctx.getSystemService(NotificationManager::class.java).notify(id.hashCode(), n.build())
        }

        // The ongoing notification for one running job.
        private fun running(ctx: Context, job: Job, progress: String?, fraction: Double): Notification {
            // Localized to the job's page language, not the app default.
            val loc = Notifs.localized(ctx, job.lang)
            val title = loc.getString(when (job.kind) {
                "chat" -> R.string.n_job_chat; "image" -> R.string.n_job_image
                "convert" -> R.string.n_job_convert; else -> R.string.n_job_generic })
            // The request code is the hash of the job id, so each job gets its own PendingIntent,
            // and FLAG_UPDATE_CURRENT keeps its id extra current.
            val cancel = PendingIntent.getService(ctx, job.id.hashCode(),
                Intent(ctx, serviceOf(job.long)).setAction("cancel").putExtra("id", job.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Long jobs post on their own channel.
            val b = NotificationCompat.Builder(ctx, if (job.long) Notifs.CH_PREP else Notifs.CH_RUN)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentTitle(title)
                .setContentText(progress)
                .setOngoing(true).setSilent(true).setOnlyAlertOnce(true)
                .setContentIntent(Notifs.openIntent(ctx, job.url, nidOf(job.long)))
                .addAction(0, loc.getString(R.string.n_cancel), cancel)
            // A known fraction lights the bar; an open-ended stage animates it.
            if (fraction in 0.0..1.0) b.setProgress(1000, (fraction * 1000).toInt(), false)
            else b.setProgress(0, 0, progress == null)
            // Long jobs show their foreground notification without the usual delay.
            if (job.long) b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            // For the bar set above, a fraction of 0.37 shows 370 of 1000. Without a fraction,
            // progress text removes the bar (max 0, not indeterminate), and no text makes it spin.
            return b.build()
        }

        private fun nidOf(long: Boolean) = if (long) NID_LONG else NID
        private fun serviceOf(long: Boolean) = if (long) LongTaskService::class.java else TaskService::class.java

        /**
         * NID and NID_LONG are the ongoing slots of the two services, so progress overwrites the
         * foreground notification; NID_STOPPED is the lost-job notice that takeUrl cancels.
         */
        private const val NID = 12288
        private const val NID_LONG = 12289
        private const val NID_STOPPED = 12290
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        // This branch only invokes the job's callback; it neither removes the job nor changes the
        // foreground state.
        if (i?.action == "cancel") {
            // Sent by the Cancel action of the job's notification.
            jobs[i.getStringExtra("id")]?.cancel?.invoke()
            return START_NOT_STICKY
        }
        // Go foreground for a job of this service's kind; with none left, stop instead.
        val job = jobs.values.lastOrNull { it.long == long }
        val type = if (long) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
        if (job == null) {
            // A null intent on the long service is a sticky restart after its
            // process died: report the lost job, then go away.
            if (long && i == null) Pending.notifyStopped(this)
            // A start from begin() whose job already ended must still go foreground once, or
            // Android fails the app for not calling startForeground.
            else startForeground(nidOf(long), running(this, Job("", "", null, null, long) {}, null, -1.0), type)
            stopSelf(); return START_NOT_STICKY
        }
        startForeground(nidOf(long), running(this, job, null, -1.0), type)
        // Only the long service asks to be restarted.
        return if (long) START_STICKY else START_NOT_STICKY
    }

    // If the OS times the foreground service out, abort its jobs rather than
    // leave them running without a foreground service.
    override fun onTimeout(startId: Int, fgsType: Int) {
        // Each job of this kind is cancelled and unregistered, while jobs of the other kind keep
        // running.
        jobs.values.filter { it.long == long }.forEach { it.cancel(); jobs.remove(it.id) }
        if (jobs.isEmpty()) MainActivity.keepRendererAwake(false)
        stopSelf()
    }

    // The running long job, persisted so it can be reported or reopened after
    // its process died.
    object Pending {
        private const val PREFS = "tm-jobs"
        /**
         * 24 h is 86,400,000 ms; read ignores older records.
         */
        private const val MAX_AGE_MS = 24 * 60 * 60 * 1000L

        fun save(ctx: Context, job: Job) {
            // A job without a url is not saved, so nothing can be reported or reopened for it; a
            // null lang is stored as an empty string.
            val url = job.url ?: return
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("long", JSONObject().put("url", url).put("kind", job.kind)
                    .put("lang", job.lang ?: "").put("at", System.currentTimeMillis()).toString()).apply()
        }

        fun clear(ctx: Context) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("long").apply()
        }

        private fun read(ctx: Context): JSONObject? {
            try {
                val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("long", null)
                val j = JSONObject(s ?: return null)
                // Missing, unparseable or day-old records all yield null; a record without at
                // counts as time 0 and is therefore too old.
                if (System.currentTimeMillis() - j.optLong("at") < MAX_AGE_MS) return j
            } catch (e: Exception) {}
            return null
        }

        // The url of the interrupted long job, consumed once; none while a long
        // job is still registered in this process.
        fun takeUrl(ctx: Context): String? {
            // While a long job is live, the record describes a running job, not an interrupted
            // one.
            if (jobs.values.any { it.long }) return null
            val j = read(ctx) ?: return null
            // The record is cleared and the stopped notice cancelled even when the URL is then
            // rejected.
            clear(ctx)
            ctx.getSystemService(NotificationManager::class.java).cancel(NID_STOPPED)
            // Only urls on the app's own site may be reopened.
            return j.optString("url").takeIf { it.startsWith("https://app.example/") }
        }

        // Tells the user that the long job stopped along with its process.
        fun notifyStopped(ctx: Context) {
            // The record is left in place, so takeUrl can still reopen the page later.
            val j = read(ctx) ?: return
            if (!Notifs.granted(ctx)) return
            val loc = Notifs.localized(ctx, j.optString("lang").ifEmpty { null })
            val n = NotificationCompat.Builder(ctx, Notifs.CH_DONE)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(loc.getString(R.string.n_job_stopped))
                .setAutoCancel(true)
                .setContentIntent(Notifs.openIntent(ctx, j.optString("url"), NID_STOPPED))
                .build()
            ctx.getSystemService(NotificationManager::class.java).notify(NID_STOPPED, n)
        }
    }
}
