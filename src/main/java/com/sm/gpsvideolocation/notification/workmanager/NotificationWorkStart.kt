/*
 * One-shot worker that schedules NotificationWorkManager to run every 12 hours, and only when a
 * network connection is available. The unique work name is the worker's class name.
 */
package com.sm.gpsvideolocation.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, workerParams: WorkerParameters):Worker(context,workerParams) {
    override fun doWork(): Result {
           val constraints :Constraints=Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
           val periodicWorkRequest= PeriodicWorkRequest.Builder(NotificationWorkManager::class.java,12, TimeUnit.HOURS).addTag(
            NotificationWorkManager::class.java.name).setConstraints(constraints).build()

        // KEEP ignores this request when work with the same name already exists. Running this
        // worker again therefore neither duplicates the schedule nor restarts its 12-hour period.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(NotificationWorkManager::class.java.name, ExistingPeriodicWorkPolicy.KEEP,periodicWorkRequest)
        return Result.success()
    }
}
