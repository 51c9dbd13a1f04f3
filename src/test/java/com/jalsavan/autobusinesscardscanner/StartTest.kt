/*
 * Checks the app's start path under Robolectric. The launcher intent must resolve to
 * SplashActivity, and the splash must hand over to MainActivity or DemoActivity depending on ads,
 * purchase state, network and the stored isStatusChanged flag. @Before boots a fresh host for each
 * test, and @After resets BillingStandIn to UNPAID because that object keeps its state between
 * tests.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.net.ConnectivityManager
import billing.BillingStandIn
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.activities.DemoActivity
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launcher intent through the splash to the main menu, and the splash's delay and routing rules. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun boot() = AppHost.boot()

    @After
    fun unpaid() = BillingStandIn.setStateForTest(BillingStandIn.State.UNPAID)

    /**
     * The launcher is checked to resolve to the splash before it is built, so a manifest change
     * fails here instead of silently starting another screen. setup() runs create, start and
     * resume.
     */
    private fun splash(): SplashActivity {
        val launcher = AppHost.app.packageManager.getLaunchIntentForPackage(AppHost.app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
    }

    /**
     * This removes one started intent and gives only its class name, or null when the splash has
     * started nothing yet.
     */
    private fun next(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /**
     * With no active network info, code that checks the current network sees the device as
     * offline.
     */
    private fun offline() =
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun launcherOpensSplashThenMain() {
        val splash = splash()
        assertTrue(AppHost.texts(splash).contains("Version 1.0.3"))
        // Ads on: the interstitial fails with no fill and that ends the wait at once.
        val main = AppHost.follow(splash)!!
        assertEquals(MainActivity::class.java, main.javaClass)
        assertTrue(splash.isFinishing)
        assertTrue(AppHost.texts(main).containsAll(listOf("Scan Card", "Create Card")))
    }

    @Test
    fun adFreeSplashCountsDownThreeSeconds() {
        BillingStandIn.setStateForTest(BillingStandIn.State.PAID)
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", true)
        // A store install online, ads removed: still the 3 s countdown, and no interstitial ends it early.
        AppHost.app.packageManager.setInstallerPackageName(AppHost.app.packageName, "com.android.vending")
        val splash = splash()
        // At 2900 ms, nothing has started yet. Another 200 ms brings the clock to 3100, past the
        // 3000 ms countdown, so Main has been started.
        AppHost.idle(2900)
        assertNull(next(splash))
        AppHost.idle(200)
        assertEquals(MainActivity::class.java.name, next(splash))
    }

    @Test
    fun offlineSplashRoutesByStatusChanged() {
        offline()
        assertEquals(MainActivity::class.java.name, next(splash()))
        AppPref.getInstance().setValue("isStatusChanged", true)
        // Each splash() call builds a new splash, so the second one reads the flag just set and
        // routes to the demo screen instead.
        assertEquals(DemoActivity::class.java.name, next(splash()))
    }
}
