/*
 * Runs as a WorkManager worker that posts one notification per run, titled with the app name and
 * opening the intent from createSplashIntent, unless a stored remove-ads flag is set. The
 * notification id comes from the application object, cast to BaseApplication. The worker returns
 * success whether or not it posted.
 */
package com.jalsavan.autobusinesscardscanner.notification.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ads.createSplashIntent
import app.ads.showNotification
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.application.BaseApplication

class NotificationWorkManager(
    val context: Context,
    workerParams: WorkerParameters
) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        val channelId = context.packageName + "ANDROID"
        val intent = context.createSplashIntent()
        val title: String = context.resources.getString(R.string.app_name)
        val description: String =
            context.resources!!.getString(R.string.notification_description)
        // Defaults to false, so notifications are posted until this key is written as true.
        val isRemoveAds =
            AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        if (!isRemoveAds) {
            context.showNotification(
                channelId,
                (applicationContext as BaseApplication).generateId(),
                title,
                description,
                intent
            )
        }
        return Result.success()
    }
}
