package com.jalsavan.autobusinesscardscanner.notification.push.service

import android.content.Intent

import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.application.BaseApplication

import app.ads.showNotification

import java.util.Date
import java.util.Random

class FCMIntentService : FirebaseMessagingService() {
    private var channelId: String? = null
    private var NOTIFICATION_ID: Int = 0
    override fun onMessageReceived(mRemoteMessage: RemoteMessage) {
        // Every push uses the same channel: the package name plus "PUSH".
        channelId = getPackageName() + "PUSH"
        // Seconds since the epoch, or a random id if that fails
        NOTIFICATION_ID = try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback id lies in 10..9008.
            Random().nextInt(8999) + 10
        }
        sendOtherNotification(mRemoteMessage)
    }

    override fun onNewToken(p0: String) {
        super.onNewToken(p0)
    }


    private fun sendOtherNotification(
        mRemoteMessage: RemoteMessage
    ) {
        // Messages without a notification payload show nothing.
        if (mRemoteMessage.notification != null) {
            val title = mRemoteMessage.notification?.title
            val message = mRemoteMessage.notification?.body


            // Defaults to true, so if reading BaseApplication fails the notification still opens
            // SplashActivity.
            var isAppOpen = true
            try {
                isAppOpen = BaseApplication.isAppOpen
            } catch (e: ExceptionInInitializerError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: NoClassDefFoundError) {
                e.printStackTrace()
            }
            val intent: Intent? = if (isAppOpen) Intent(
                applicationContext,
                SplashActivity::class.java
            ) else null
            // When REMOVE_ADS_KEY is true, the method returns before any notification is shown.
            if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
                return
            }
            // Copied to a local so the null check below smart-casts it.
            val channelId = this.channelId
            // Nothing is shown unless both title and body are present.
            if (channelId != null && title != null && message != null) {
                // When isAppOpen is false, an empty Intent is passed instead of the SplashActivity
                // one.
                showNotification(
                    channelId,
                    NOTIFICATION_ID,
                    title,
                    message,intent?:Intent(
                    )
                )
            }
        }
    }
}
