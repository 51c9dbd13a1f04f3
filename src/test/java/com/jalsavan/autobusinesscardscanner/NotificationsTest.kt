/*
 * Robolectric tests of the notification paths: the WorkManager chain that ends in a posted
 * notification, the REMOVE_ADS_KEY switch that keeps the periodic work from posting, and the
 * Firebase push service. posted() reads every notification through the shadow NotificationManager,
 * and title() reads a notification's title extra. The first test must run the start work before
 * the periodic work, because only the start work queues the unique periodic work.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.common.module.storage.AppPref
import com.google.firebase.messaging.RemoteMessage
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.notification.push.service.FCMIntentService
import com.jalsavan.autobusinesscardscanner.notification.workmanager.NotificationWorkManager
import com.jalsavan.autobusinesscardscanner.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J14: the scheduled notification (start work → 12-hourly work → notification) and the push message. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Before
    fun boot() = AppHost.boot()

    private fun posted(): List<Notification> =
        shadowOf(AppHost.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun scheduledWorkPostsNotificationOpeningSplash() {
        // Launching MainActivity queues the start work tagged with NotificationWorkStart's class
        // name.
        AppHost.launch(MainActivity::class.java)
        val workManager = WorkManager.getInstance(AppHost.app)
        // The periodic work is looked up as unique work named by NotificationWorkManager's class
        // name.
        val periodic = NotificationWorkManager::class.java.name
        // WorkManager times delays by the real clock, which the host's looper clock does not move, and the host runs
        // no job service: when a work is due (and its network is up) the system's job scheduler starts it, as here.
        fun due(works: List<WorkInfo>) = WorkManagerImpl.getInstance(AppHost.app).startWork(works.single().id.toString())
        // Running the start work is what queues the periodic work, so the test waits for that
        // unique work to appear before running it.
        due(workManager.getWorkInfosByTag(NotificationWorkStart::class.java.name).get())
        assertTrue(AppHost.waitFor { workManager.getWorkInfosForUniqueWork(periodic).get().isNotEmpty() })
        due(workManager.getWorkInfosForUniqueWork(periodic).get())
        assertTrue(AppHost.waitFor { posted().isNotEmpty() })
        // Exactly one notification is posted by one run of the periodic work.
        val notification = posted().single()
        assertEquals(AppHost.app.getString(R.string.app_name), notification.title())
        // The notification's PendingIntent, read through its shadow, opens SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun periodicWorkPostsNothingWhenAdsRemoved() {
        // This test does not launch MainActivity; it runs the periodic worker as a one-off request
        // to check one run at a time.
        val workManager = WorkManager.getInstance(AppHost.app)
        fun run() {
            val request = OneTimeWorkRequest.from(NotificationWorkManager::class.java)
            workManager.enqueue(request)
            // The worker reaches SUCCEEDED even when it posts nothing, so success alone does not
            // show a notification.
            assertTrue(AppHost.waitFor { workManager.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED })
        }
        // With REMOVE_ADS_KEY true a run posts nothing; set back to false, the next run posts
        // exactly one notification.
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        run()
        assertTrue(posted().isEmpty())
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", false)
        run()
        assertEquals(1, posted().size)
    }

    @Test
    fun pushMessagePostsItsTitleAndBody() {
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called directly.
        val service = Robolectric.setupService(FCMIntentService::class.java)
        // A message holding only a sender and no notification part posts nothing.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("from", "sender") }))
        assertTrue(posted().isEmpty())
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            // These bundle keys give the RemoteMessage a notification title and body, which the
            // service must post as the notification's title and text.
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Meeting")
            putString("gcm.notification.body", "Bring your cards")
        }))
        val notification = posted().single()
        assertEquals("Meeting", notification.title())
        assertEquals("Bring your cards", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
