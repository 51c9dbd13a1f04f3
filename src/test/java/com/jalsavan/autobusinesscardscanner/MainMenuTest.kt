/*
 * Robolectric tests of MainActivity, which start() boots and launches before each test. The click
 * helper taps a view, drains the looper and returns the class of the activity the tap started, or
 * null when it started none. menuOpensItsScreens covers the requests made at launch, each menu
 * destination, the rate and in-app dialogs, and back leading to the exit screen.
 * cameraPermissionPath goes through Scan without the camera permission, and navigationOptions
 * checks the animation and finish flags of launchActivity.
 */
package com.jalsavan.autobusinesscardscanner

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.jalsavan.autobusinesscardscanner.activities.CameraActivity
import com.jalsavan.autobusinesscardscanner.activities.CreateCardDetailsScreen
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.activities.SettingActivity
import com.jalsavan.autobusinesscardscanner.activities.TemplatesActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.notification.workmanager.NotificationWorkStart
import com.module.activities.ExitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J2: the main menu, the camera-permission path behind Scan, and the base's navigation options. */
@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * Set by start() before every test, so each test gets a newly launched main screen.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        AppHost.boot()
        main = AppHost.launch(MainActivity::class.java)
    }

    /**
     * nextStartedActivity takes the entry off Robolectric's queue, so each call sees only what its
     * own tap started, and null stands for "nothing opened".
     */
    private fun click(id: Int): String? {
        main.findViewById<View>(id).performClick()
        AppHost.idle()
        return shadowOf(main).nextStartedActivity?.component?.className
    }

    @Test
    fun menuOpensItsScreens() {
        // At launch the screen asks for the notification permission alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // Exactly one work tagged with NotificationWorkStart's class name is queued by the launch.
        assertEquals(1, WorkManager.getInstance(main).getWorkInfosByTag(NotificationWorkStart::class.java.name).get().size)

        // Granting the camera permission first makes Scan open the camera at once, unlike in
        // cameraPermissionPath.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(CameraActivity::class.java.name, click(R.id.tvScan))
        assertEquals(CreateCardDetailsScreen::class.java.name, click(R.id.tvCreate))
        assertEquals(TemplatesActivity::class.java.name, click(R.id.tvGroup))
        assertEquals(MyWorkActivity::class.java.name, click(R.id.tvMyWork))
        assertEquals(SettingActivity::class.java.name, click(R.id.ivEnd))

        // The rate button opens a dialog rather than an activity, so the helper's return value is
        // ignored here.
        click(R.id.ivRateHome)
        val rate = ShadowDialog.getLatestDialog()
        // The dialog's views come from the com.module resources, not the app's own R.
        rate.findViewById<View>(com.module.R.id.tvRateNow).performClick()
        assertFalse(rate.isShowing)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store intent points at the Play Store details page for the running package name.
        assertEquals("market://details?id=${main.packageName}", store.dataString)

        // With the default network the in-app dialog offers tvBuy; once the active network is set
        // to null, the same button shows a dialog with ivClose instead.
        click(R.id.ivInApp)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.module.R.id.tvBuy))
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(R.id.ivInApp)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivClose))

        // Back does not finish main; it starts the exit screen, which the cast checks.
        @Suppress("DEPRECATION") main.onBackPressed()
        assertFalse(main.isFinishing)
        var exit = AppHost.follow(main) as ExitActivity
        // No closes only the exit screen, leaving main in place for the second back press.
        exit.findViewById<View>(com.module.R.id.btnNo).performClick()
        assertTrue(exit.isFinishing)
        @Suppress("DEPRECATION") main.onBackPressed()
        exit = AppHost.follow(main) as ExitActivity
        exit.findViewById<View>(com.module.R.id.btnYes).performClick()
        assertTrue(exit.isFinishing)
    }

    /** Scan without the camera permission: system prompt, then the rationale dialog's three outcomes. */
    @Test
    fun cameraPermissionPath() {
        // cameraPermissionPath: no camera grant here, so the Scan tap starts nothing and asks the
        // system instead.
        val shadow = shadowOf(main)
        val camera = arrayOf(Manifest.permission.CAMERA)
        assertEquals(null, click(R.id.tvScan))
        assertEquals(camera.toList(), shadow.lastRequestedPermission.requestedPermissions.toList())
        // The request code is kept so that the test can answer the permission request by hand.
        val code = shadow.lastRequestedPermission.requestCode
        // Each denial must raise a showing AlertDialog; the chosen button is clicked and the
        // looper is drained so its effects land.
        fun denied(button: Int) {
            main.onRequestPermissionsResult(code, camera, intArrayOf(PackageManager.PERMISSION_DENIED))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(button).performClick()
            AppHost.idle()
        }
        // Cancel on the dialog gives up and shows the permission-denied toast.
        denied(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(main.getString(R.string.permission_denied_msg), ShadowToast.getTextOfLatestToast())

        // The system will still explain: OK asks again.
        val asked = shadow.lastRequestedPermission
        // With a rationale still allowed, OK issues a new permission request, so the last request
        // is a new object.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        denied(DialogInterface.BUTTON_POSITIVE)
        assertNotSame(asked, shadow.lastRequestedPermission)

        // Denied for good: OK opens the app's settings; back from there with the permission, the camera opens.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        // With no rationale left, OK opens the app-details settings for a result instead of asking
        // again.
        denied(DialogInterface.BUTTON_POSITIVE)
        val settings = shadow.nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        // The result code is 0, yet the camera opens, so main decides by checking the permission
        // again and not by the result code.
        shadow.receiveResult(settings.intent, 0, null)
        AppHost.idle()
        assertEquals(CameraActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
    }

    @Test
    fun navigationOptions() {
        // launchActivity is called on main directly to check how its flags map to transitions and
        // finishing.
        val shadow = shadowOf(main)
        val target = Intent(main, SettingActivity::class.java)
        main.launchActivity(target, animateRightToLeft = true)
        assertEquals(target, shadow.nextStartedActivity)
        // animateRightToLeft slides the new screen in from the right and the old one out to the
        // left.
        assertEquals(R.anim.slide_in_right, shadow.pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.slide_out_left, shadow.pendingTransitionExitAnimationResourceId)
        // withAnimation uses the platform fade-in for the entering screen.
        main.launchActivity(target, withAnimation = true)
        assertEquals(android.R.anim.fade_in, shadow.pendingTransitionEnterAnimationResourceId)
        assertFalse(main.isFinishing)
        // isFinish finishes main after starting the target; showAdStrategy still leads to the same
        // started intent.
        main.launchActivity(target, isFinish = true, showAdStrategy = true)
        assertEquals(target, shadow.nextStartedActivity)
        assertTrue(main.isFinishing)
    }
}
