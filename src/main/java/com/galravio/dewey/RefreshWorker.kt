/*
 * A WorkManager job that refreshes the real AppModel. Each run refreshes To Do, then some grades,
 * then the inbox with notifications, in that order, on the main thread. schedule registers it once
 * as hourly periodic work under the unique name refresh, and it runs only while a network is
 * connected.
 */
package com.galravio.dewey

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background refresh on the real model: To Do, a rotation of grades, and the inbox with its
 *  notifications. */
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.Main) {
        // AppModel.get's first call must come from the main thread.
        val m = AppModel.get(applicationContext)
        // The steps run one after another; an exception from any of them skips the later steps and
        // ends the run without returning success.
        m.refreshTodo()
        m.refreshSomeGrades()
        m.inbox.refresh(m, notify = true)
        Result.success()
    }

    companion object {
        /** Enqueues the hourly refresh once; a later call keeps the queued one. */
        fun schedule(ctx: Context) {
            // One hour is the period; WorkManager chooses the exact moment within each period, and
            // only when the connected-network constraint holds.
            val request = PeriodicWorkRequestBuilder<RefreshWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("refresh", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
