/*
 * Drives the settings screen under Robolectric. One test walks from the splash to settings on a
 * store install and clicks each row, checking the intent, dialog or WebView it produces. The other
 * relaunches settings under different preference and billing states, checking which rows show and
 * what the purchase answer writes to preferences. Both rely on AppHost to boot the app, run the
 * main looper and turn started intents into live activities, and on BillingStandIn for the
 * purchase answer. The @After hook puts BillingStandIn back to UNPAID, because that object keeps
 * its state across tests.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import app.ads.AdConfig
import billing.BillingStandIn
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.activities.LicenseDetailActivity
import com.jalsavan.autobusinesscardscanner.activities.SettingActivity
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is a getter rather than a stored value, so every read calls AppPref.getInstance() at
     * that moment instead of once when the test object is built.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @After
    fun unpaid() = BillingStandIn.setStateForTest(BillingStandIn.State.UNPAID)

    /**
     * isShown is true only when the view and all of its ancestors are visible and attached. A row
     * hidden by a GONE parent therefore counts as not shown, and an id missing from the layout
     * throws.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Each call removes one intent from the shadow's queue of started activities and returns null
     * once the queue is empty, so repeated calls drain it.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Only the most recent dialog counts, and only while it is showing, so a non-null result
     * proves a dialog is open right now rather than one dismissed earlier.
     */
    private fun dialogView(id: Int): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)

    /** J11: a store install's splash → Main → settings icon, then every row as a user would use it. */
    @Test
    fun settingsRowsWork() {
        AppHost.boot()
        // Giving the store's package as the installer makes this a store install, the case in
        // which the in-app row is expected to show below.
        AppHost.app.packageManager.setInstallerPackageName(AppHost.app.packageName, "com.android.vending")
        var screen: Activity = AppHost.launch(SplashActivity::class.java)
        // The splash may need several looper turns before it starts Main. When follow returns the
        // new activity, screen is replaced by it.
        assertTrue(AppHost.waitFor { AppHost.follow(screen)?.also { screen = it } != null })
        screen.click(R.id.ivEnd)
        val s = AppHost.follow(screen) as SettingActivity
        AppHost.idle()
        // This empties the intents settings started while idling, so that later next() calls see
        // only what the clicks start.
        while (s.next() != null) Unit
        assertTrue(s.shown(R.id.llInApp))
        assertFalse(s.shown(R.id.llConsent))
        assertFalse(s.shown(R.id.rlAds))

        s.click(R.id.llCheckUpdate)
        dialogView(R.id.tvUpdateNow)!!.performClick()
        assertEquals("market://details?id=${s.packageName}", s.next()!!.dataString)

        s.click(R.id.llLicenses)
        val licences = AppHost.follow(s) as LicenseDetailActivity
        assertEquals("file:///android_asset/license/licenses.html",
            shadowOf(licences.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl)

        s.click(R.id.llPrivacy)
        val privacy = s.next()!!
        assertEquals(PrivacyPolicyActivity::class.java.name, privacy.component!!.className)
        assertNotNull(privacy.getStringExtra("url"))
        // The current network is saved before going offline so it can be restored afterwards,
        // leaving the later rows to run online.
        val connectivity = shadowOf(s.getSystemService(ConnectivityManager::class.java))
        val network = s.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // Offline, the privacy row opens a dialog with a close button instead of starting an
        // activity, so nothing is queued.
        s.click(R.id.llPrivacy)
        assertNotNull(dialogView(R.id.ivClose))
        assertNull(s.next())
        connectivity.setActiveNetworkInfo(network)

        s.click(R.id.llRateApp)
        assertNotNull(dialogView(R.id.ivRate1))

        s.click(R.id.llShareApp)
        val chooser = s.next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT. Only the start of its text is
        // checked, so anything appended after the share message is allowed.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(s.getString(R.string.share_app_message)))

        s.click(R.id.llInApp)
        // BillingStandIn posts its answer to the main looper, so idle() must run before the
        // preference can change.
        dialogView(R.id.tvBuy)!!.performClick()
        AppHost.idle()
        // The default of true makes a missing key fail this check, so the UNPAID answer must
        // actually have written false.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", true))
        assertTrue(AdConfig.isAdsEnabled())
        assertTrue(s.shown(R.id.llInApp))
    }

    /** Consent/in-app rows by install source and EEA_USER; handlePurchaseState per billing answer. */
    @Test
    fun rowsFollowInstallConsentAndPurchaseState() {
        AppHost.boot()
        // Each call builds a new SettingActivity, so the rows are computed from the preferences as
        // they are at that moment. idle() lets the posted billing answer arrive before the checks
        // run.
        fun settings() = AppHost.launch(SettingActivity::class.java).also { AppHost.idle() }
        AppPref.getInstance().setValue("EEA_USER", true)
        // EEA_USER alone is not enough: without IS_FROM_PLAY_STORE, both rows stay hidden.
        settings().run { assertFalse(shown(R.id.llInApp)); assertFalse(shown(R.id.llConsent)) }
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        settings().run { assertTrue(shown(R.id.llInApp)); assertTrue(shown(R.id.llConsent)) }

        BillingStandIn.setStateForTest(BillingStandIn.State.PAID)
        settings().run {
            // Each default is the opposite of the expected value, so an unwritten key fails the
            // check.
            assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
            assertFalse(prefs.getBoolean("IS_PURCHASE_PENDING", true))
            assertFalse(shown(R.id.llInApp)); assertFalse(shown(R.id.llConsent))
        }
        BillingStandIn.setStateForTest(BillingStandIn.State.PENDING)
        settings()
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", true))
        assertTrue(prefs.getBoolean("IS_PURCHASE_PENDING", false))
        // A PENDING answer leaves ads on, marks the purchase pending, and opens the buy dialog.
        assertNotNull(dialogView(R.id.tvBuy))
        BillingStandIn.setStateForTest(BillingStandIn.State.UNPAID)
        settings()
        // UNPAID must clear both flags. With defaults of true, either flag being absent also
        // fails.
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", true) || prefs.getBoolean("IS_PURCHASE_PENDING", true))
    }
}
