/*
 * Receives Firebase push messages and turns them into local notifications. Each message first sets
 * the channel id and a seconds-based notification id, then sendOtherNotification shows the
 * notification. Only messages with a notification payload are handled. Nothing is shown when the
 * REMOVE_ADS_KEY preference is true.
 */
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
    private var notificationId: Int = 0
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Rebuilt on every message from the package name plus "PUSH".
        channelId = getPackageName() + "PUSH"
        // Seconds since the epoch, or a random id if that fails
        notificationId = try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Random().nextInt(8999) + 10
        }
        sendOtherNotification(remoteMessage)
    }

    /**
     * Only defers to the superclass; the token is not stored.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }


    private fun sendOtherNotification(
        remoteMessage: RemoteMessage
    ) {
        // Data-only messages have no notification payload and are dropped here.
        if (remoteMessage.notification != null) {
            val title = remoteMessage.notification?.title
            val message = remoteMessage.notification?.body


            // Stays true if reading the companion flag throws, so a tap still opens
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
            // A tap opens SplashActivity only while the app-open flag is true.
            val intent: Intent? = if (isAppOpen) Intent(
                applicationContext,
                SplashActivity::class.java
            ) else null
            // This check comes after the intent is built and returns before any notification is
            // shown.
            if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
                return
            }
            val channelId = this.channelId
            // A missing title or body means nothing is shown.
            if (channelId != null && title != null && message != null) {
                showNotification(
                    channelId,
                    notificationId,
                    title,
                    message,intent?:Intent(
                    )
                )
            }
        }
    }
}
