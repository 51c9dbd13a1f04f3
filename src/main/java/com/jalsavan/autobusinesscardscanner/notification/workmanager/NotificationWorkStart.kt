/*
 * A worker whose only job is to schedule the notification worker. Each run enqueues a periodic
 * NotificationWorkManager request every 12 hours that runs only with a network connection. The
 * unique name plus KEEP means repeated runs leave an existing schedule untouched instead of
 * replacing it and restarting its period.
 */
package com.jalsavan.autobusinesscardscanner.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    override fun doWork(): Result {

        val constraints: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Repeat interval of 12 hours; WorkManager runs the work at most once per interval, with
        // the exact time left to the system.
        val notificationWorkRequest: PeriodicWorkRequest = PeriodicWorkRequestBuilder<NotificationWorkManager>(12, TimeUnit.HOURS)
            .addTag(NotificationWorkManager::class.java.name)
            .setConstraints(constraints)
            .build()

        // The class name is both the tag and the unique work name.
        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            notificationWorkRequest
        )

        return Result.success()
    }
}
