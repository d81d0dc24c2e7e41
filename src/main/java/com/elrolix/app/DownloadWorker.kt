/*
 * Downloads a model file as a foreground WorkManager job and shows a localized progress
 * notification with pause and cancel actions, plus a summary when a group has several active jobs.
 * enqueue writes the download spec to a JSON file keyed by sha and queues unique work tagged with
 * the group. doWork reads that file back, so enqueue must run first. doWork passes the spec to
 * ModelStore.ensure with a stop check and a progress callback, which keeps a sliding window of
 * samples to work out speed and ETA. ensureBlocking polls the unique work every 500 ms until the
 * file is ready or the job fails or is cancelled.
 */
package com.elrolix.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import kotlin.collections.ArrayDeque
import org.json.JSONException
import org.json.JSONObject

/**
 * WorkManager ile ön planda çalışan arka plan indirici. Bildirimler istenen dilde (lang)
 * kurulur; aynı gruptaki indirmeler tek bir bildirim grubunda toplanır.
 */
class DownloadWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    /**
     * enqueue always sets sha; without it, construction throws a NullPointerException.
     */
    private val sha = inputData.getString("sha")!!
    private val name = inputData.getString("name") ?: "model"
    private val lang = inputData.getString("lang")
    /**
     * The low 12 bits of the hash plus 4096 give 4096..8191. The end notification uses nid + 8192
     * (12288..16383) and gid uses 16384..20479, so the three ranges never overlap.
     */
    private val nid = (sha.hashCode() and 0xFFF) + 4096
    /**
     * With no group, the sha itself is the group, so a single download forms a group of one.
     */
    private val group = inputData.getString("group") ?: sha
    private val file = inputData.getString("file")
    private val gid = (group.hashCode() and 0xFFF) + 16384

    /**
     * A total of -1 selects the indeterminate "waiting" state.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foreground(0, -1L, 0L)

    // Ön plan bildirimi: toplam bilinmiyorsa belirsiz ilerleme, biliniyorsa ilerleme ve (varsa) ETA.
    private fun foreground(
        done: Long,
        total: Long,
        etaS: Long,
    ): ForegroundInfo {
        val loc = Notifs.localized(applicationContext, lang)
        val b =
            NotificationCompat
                .Builder(applicationContext, Notifs.CH_DL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(loc.getString(R.string.n_dl_title, name))
                .setSubText(file)
                .setGroup("tm-dl:$group")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(Notifs.openIntent(applicationContext, null, nid))
                .addAction(0, loc.getString(R.string.n_pause), action("pause"))
                .addAction(0, loc.getString(R.string.n_cancel), action("cancel"))
        // Progress is scaled to 0..1000. For example, 250 MB done of 1000 MB gives 250. A total of
        // zero or less gives an indeterminate bar instead.
        if (total > 0) {
            b
                .setProgress(1000, ((1000L * done) / total).toInt(), false)
                .setContentText(
                    if (etaS > 0) {
                        // This text is used only when an ETA is known (etaS > 0). It shows the
                        // name, both sizes and the ETA.
                        loc.getString(
                            R.string.n_dl_text,
                            name,
                            Notifs.size(done, lang),
                            Notifs.size(total, lang),
                            Notifs.eta(loc, etaS),
                        )
                    } else {
                        // With no ETA, only the done and total sizes are shown.
                        loc.getString(
                            R.string.n_dl_progress,
                            Notifs.size(done, lang),
                            Notifs.size(total, lang),
                        )
                    },
                )
        } else {
            b.setProgress(0, 0, true).setContentText(loc.getString(R.string.n_dl_wait))
        }
        // Every call reuses nid, so each update replaces the same notification in place.
        return ForegroundInfo(nid, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    // Bildirim eylemi: DownloadActions'a sha ile yayın gönderir.
    private fun action(a: String): PendingIntent =
        PendingIntent.getBroadcast(
            applicationContext,
            (nid shl 2) + a.length,
            Intent(applicationContext, DownloadActions::class.java)
                .setAction(a)
                .putExtra("sha", sha),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    override suspend fun doWork(): Result {
        // This read runs outside the try, so a missing or malformed spec file makes doWork throw
        // instead of returning retry.
        val spec = JSONObject(specFile(applicationContext, sha).readText())
        // The total comes from the spec, so the bar is determinate from the start.
        setForeground(foreground(0, spec.getLong("bytes"), 0))
        // This shows the summary only when at least two jobs in the group are active.
        summary(true)
        // Hız ölçümü için kayan pencere.
        val hist = ArrayDeque<Pair<Long, Long>>() // (nanoTime, indirilen bayt)
        // speedStart is 0 while speed is not being measured. Otherwise it holds the time the
        // window first reached two samples.
        var speedStart = 0L
        var lastReport = 0L
        val result =
            try {
                // ensure gets a stop predicate so it can abort once the work is stopped, and a
                // callback receiving (done, total) bytes.
                ModelStore(applicationContext).ensure(spec, { isStopped }, { d, t ->
                    val now = System.nanoTime()
                    // En az ~200 ms arayla (ve bitişte) örnekle; pencere son ~10 sn, en az 2 nokta.
                    // Olanaksız bir hız sıçramasında (>300 MB/sn) pencere ve ölçüm başlangıcı sıfırlanır.
                    val old = hist.lastOrNull()
                    // The first call always adds a sample, so hist is never empty when it is read
                    // below.
                    if (old == null || now - old.first >= 200_000_000L || d == t) {
                        // For example, 100 MB gained in 0.2 s is 500 MB/s, which exceeds the
                        // limit. The window is then cleared so the jump does not inflate the
                        // speed.
                        if (old != null && (d - old.second) / ((now - old.first) / 1e9) > 300000000.0) {
                            hist.clear()
                            speedStart = 0L
                        }
                        hist.addLast(now to d)
                        // Samples older than 10 s are dropped, but at least two are always kept so
                        // a rate can still be computed.
                        while (hist.size > 2 && now - hist.first().first > 10_000_000_000L) {
                            hist.removeFirst()
                        }
                        // Measuring restarts only after a reset has cleared speedStart and two
                        // fresh samples exist.
                        if (speedStart == 0L && hist.size >= 2) speedStart = now
                    }
                    // İlerleme en fazla ~700 ms'de bir ve bitişte bildirilir.
                    if (now - lastReport > 700_000_000L || d == t) {
                        lastReport = now
                        // The window's oldest sample is the base for the rate.
                        val o = hist.first()
                        val dt = (now - o.first) / 1e9
                        // Speed is computed only over spans longer than 0.5 s. For example, 40 MB
                        // over 8 s gives 5 MB/s, and 600 MB left at that rate gives an ETA of 120
                        // s.
                        val speed = if (dt > 0.5) (d - o.second) / dt else 0.0 // B/sn pencere hızı
                        // ETA yalnızca hız 5 sn'den uzun süredir ölçülüyorsa gösterilir.
                        val eta =
                            if (speedStart > 0 && now - speedStart > 5_000_000_000L && speed > 1_000) {
                                ((t - d) / speed).toLong().coerceAtLeast(1)
                            } else {
                                // 0 means no ETA, so foreground uses the text without one.
                                0L
                            }
                        // ensureBlocking reads these "done" and "total" keys to report progress.
                        setProgressAsync(workDataOf("done" to d, "total" to t))
                        setForegroundAsync(foreground(d, t, eta))
                    }
                })
                // The summary is refreshed while other jobs in the group remain, so only the last
                // job to finish posts the ready notification.
                if (othersActive()) summary(true)
                // Gruptaki son iş: özeti kaldır ve bitiş bildirimini göster.
                else {
                    summary(false)
                    notifyEnd(true)
                }
                Result.success()
            } catch (e: IOException) {
                // G/Ç hatası: iş durdurulduysa bitir, yoksa yeniden dene.
                if (isStopped) Result.failure() else Result.retry()
            } catch (e: Exception) {
                // No failure notification is posted when the work was stopped, as with pause or
                // cancel.
                if (!isStopped) notifyEnd(false, e.message)
                // ensureBlocking raises this "error" message when the job fails.
                Result.failure(workDataOf("error" to (e.message ?: "error")))
            }
        // A job that ends without success as the last in its group also takes the summary away.
        if (result !is Result.Success && !othersActive()) summary(false)
        return result
    }

    // Aynı grupta bu iş dışında bekleyen/çalışan başka iş var mı?
    private fun othersActive(): Boolean =
        try {
            // This blocks on the future until WorkManager returns the job list for the group tag.
            val ws = WorkManager.getInstance(applicationContext).getWorkInfosByTag("grp:$group").get()
            ws.isNotEmpty() &&
                ws.any {
                    // This job is excluded by id. BLOCKED jobs count as active.
                    it.id != id && it.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
                }
        } catch (e: Exception) {
            // If the query fails, the job behaves as the last one in its group.
            false
        }

    // Grup özeti -- grupta en az iki etkin iş varken gösterilir.
    private fun summary(show: Boolean) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        if (!show) {
            // Hiding the summary needs no permission check and cancels it unconditionally.
            nm.cancel(gid)
            return
        }
        // Without notification permission, nothing is posted.
        if (!Notifs.granted(applicationContext)) return
        val n =
            try {
                WorkManager
                    .getInstance(applicationContext)
                    .getWorkInfosByTag("grp:$group")
                    .get()
                    .count {
                        it.state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
                    }
            } catch (e: Exception) {
                // On a query error, 1 stays below the threshold, so no summary is shown.
                1
            }
        if (n < 2) return // tekli iş kendi bildirimini taşır
        val loc = Notifs.localized(applicationContext, lang)
        nm.notify(
            gid,
            NotificationCompat
                .Builder(applicationContext, Notifs.CH_DL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(loc.getString(R.string.n_dl_title, name))
                .setContentText(loc.resources.getQuantityString(R.plurals.n_dl_files, n, n))
                .setGroup("tm-dl:$group")
                .setGroupSummary(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(Notifs.openIntent(applicationContext, null, gid))
                .build(),
        )
    }

    /**
     * err is passed only on failure and becomes the notification body.
     */
    private fun notifyEnd(
        ok: Boolean,
        err: String? = null,
    ) {
        // Without permission, no end notification is posted.
        if (!Notifs.granted(applicationContext)) return
        val loc = Notifs.localized(applicationContext, lang)
        val b =
            NotificationCompat
                .Builder(applicationContext, Notifs.CH_DL)
                .setSmallIcon(if (ok) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
                .setContentTitle(if (ok) loc.getString(R.string.n_dl_ready, name) else loc.getString(R.string.n_dl_failed, name))
                .setContentText(err)
                .setAutoCancel(true)
                .setSilent(true)
                .setContentIntent(Notifs.openIntent(applicationContext, null, nid))
        // Bitiş bildirimi ön plan bildiriminden ayrı bir kimlik kullanır.
        applicationContext.getSystemService(NotificationManager::class.java).notify(nid + 8192, b.build())
    }

    companion object {
        /**
         * The spec is stored under filesDir/dl; calling this creates the directory as a side
         * effect.
         */
        fun specFile(
            ctx: Context,
            sha: String,
        ) = File(ctx.filesDir, "dl/$sha.json").also { it.parentFile?.mkdirs() }

        // Duraklatma bayrağı: varsa iptal edilen iş duraklatılmış sayılır.
        fun pausedFile(
            ctx: Context,
            sha: String,
        ) = File(ctx.filesDir, "dl/$sha.paused").also { it.parentFile?.mkdirs() }

        /**
         * The unique work name depends only on the sha, so every model sharing a file shares one
         * job.
         */
        fun work(sha: String) = "dl-$sha"

        /** İşi kuyruğa al. KEEP: aynı sha için iş zaten varsa yenisi eklenmez.
         *  İş, modelin grubu (sha'yı kullanan ilk model, yoksa sha) etiketiyle işaretlenir. */
        @Throws(IOException::class, JSONException::class)
        fun enqueue(
            ctx: Context,
            spec: JSONObject,
            name: String,
            lang: String?,
        ) {
            // The spec key is sha256, but the worker reads it as "sha".
            val sha = spec.getString("sha256")
            // The spec is written before queuing so doWork can read it. It is rewritten even when
            // KEEP keeps an existing job.
            specFile(ctx, sha).writeText(spec.toString())
            // The group key is the first model using this sha, or the sha itself.
            val group = ModelIndex.modelsOf(ctx, sha).firstOrNull() ?: sha
            val data =
                workDataOf(
                    "sha" to sha,
                    "name" to (ModelIndex.modelName(ctx, group) ?: name),
                    "lang" to lang,
                    "group" to group,
                    "file" to spec.optString("file"),
                )
            // The grp tag is what othersActive and summary query. The network constraint holds the
            // job until a connection exists.
            val req =
                OneTimeWorkRequestBuilder<DownloadWorker>()
                    .setInputData(data)
                    .addTag("grp:$group")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag("tm-download")
                    .build()
            // KEEP leaves an unfinished job for this sha in place and drops the new request.
            WorkManager.getInstance(ctx).enqueueUniqueWork(work(sha), ExistingWorkPolicy.KEEP, req)
        }

        /**
         * Dosya eksikse indirmeyi kuyruğa alır ve iş bitene kadar bekleyerek dosyayı döndürür.
         * Çağıran iş parçacığını bloklar.
         */
        fun ensureBlocking(
            ctx: Context,
            spec: JSONObject,
            name: String,
            lang: String?,
            onProgress: (done: Long, total: Long) -> Unit,
        ): File {
            val store = ModelStore(ctx)
            val sha = spec.getString("sha256")
            val file = store.fileFor(sha, spec.optString("file", "model"))
            // A file with exactly the expected byte count counts as complete, so nothing is
            // queued.
            if (file.exists() && file.length() == spec.getLong("bytes")) return file
            enqueue(ctx, spec, name, lang)
            val wm = WorkManager.getInstance(ctx)
            var info: WorkInfo? = null
            while (true) {
                // The last entry is taken as the current job.
                info =
                    wm
                        .getWorkInfosForUniqueWork(
                            work(sha),
                        ).get()
                        .lastOrNull()
                // A null state, meaning no info yet, falls to the progress branch and reports
                // nothing.
                when (info?.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        return file
                    }
                    WorkInfo.State.FAILED -> {
                        break
                    }
                    // If the pause flag exists, a cancelled job does not end the wait. The loop
                    // keeps polling until the job is queued again or the file is complete.
                    WorkInfo.State.CANCELLED -> {
                        // Duraklatma bayrağı yoksa gerçek bir iptaldir.
                        if (!pausedFile(ctx, sha).exists()) throw IllegalStateException("download cancelled")
                    }
                    else -> {
                        // Progress is forwarded only when the total is known.
                        info?.progress?.let {
                            val t = it.getLong("total", 0L)
                            if (t > 0) onProgress(it.getLong("done", 0L), t)
                        }
                    }
                }
                // Dosya tamamsa ve iş artık çalışmıyorsa beklemeyi bırak.
                if (file.exists() && file.length() == spec.getLong("bytes") && info?.state != WorkInfo.State.RUNNING) return file
                // Polls every 500 ms and blocks the calling thread.
                Thread.sleep(500)
            }
            // The only way out of the loop without returning is FAILED, so info is non-null here.
            throw IllegalStateException(info!!.outputData.getString("error") ?: "download failed")
        }
    }
}
