/*
 * Tests what the app does when the ad-config data served by StandInServer reports isStatusChanged.
 * This covers MainActivity saving that data and handing over to DemoActivity, the demo screen's
 * two buttons, and the splash's routing by network and stored flag. Each test copies
 * stubs/standin-data into a JUnit temp folder, rewrites app/getAds.json there through serve, and
 * restarts the server on that folder. This lets a test change the served response partway through
 * by calling serve again.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import app.ads.adDataFileName
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.activities.DemoActivity
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.SplashActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusChangedTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The same URL goes into the served JSON and into the check on the store intent the demo
     * screen starts.
     */
    private val storeUrl = "http://localhost:18089/store/apps/details?id=new.app"

    /**
     * This is set by bootWithChangedStatus, so serve throws if it is called before that.
     */
    private lateinit var dir: File

    /** Ad-config data with isStatusChanged=true, served from a temp dir. */
    private fun serve(description: String) = File(dir, "app/getAds.json").writeText("""{"isStatusChanged": true,
        "changeStatus": {"appLogo": "http://localhost:18089/app/logo.png", "description": "$description",
        "buttonText": "Not now##Get it", "playStoreUrl": "$storeUrl"}}""")

    private fun bootWithChangedStatus() {
        AppHost.boot()
        dir = tmp.newFolder()
        // AppHost.boot has already started the server on the shared stubs. The copy is what gets
        // edited, so the shared data stays untouched.
        File("stubs/standin-data").copyRecursively(dir)
        serve("We moved")
        // serve runs before the restart, so the very first request already sees the changed
        // status.
        StandInServer.start(dataDir = dir)
    }

    /**
     * follow consumes the next intent and builds the activity before the class is checked. A
     * mismatch therefore returns null with that intent already gone.
     */
    private fun started(from: Activity, cls: Class<*>): Activity? =
        AppHost.follow(from)?.takeIf { it.javaClass == cls }

    /** J12: MainActivity's adLoad opens DemoActivity with the data; Skip → Main, the other → the url. */
    @Test
    fun changedStatusOpensDemoScreen() {
        bootWithChangedStatus()
        val main = AppHost.launch(MainActivity::class.java)
        var demo: Activity? = null
        // Main loads the ad data asynchronously, so the test waits for it to start the demo
        // screen.
        assertTrue(AppHost.waitFor { started(main, DemoActivity::class.java)?.also { demo = it } != null })
        assertTrue(main.isFinishing)
        val screen = demo!!
        assertTrue(File(screen.filesDir, adDataFileName).readText().contains("We moved"))
        // buttonText "Not now##Get it" is split on "##" into the skip label "Not now" and the
        // navigate label "Get it". Together with the description, these are the only visible
        // texts.
        assertEquals(listOf("We moved", "Not now", "Get it"), AppHost.texts(screen))
        // The logo is fetched from the server after the screen opens, so the test waits until the
        // image view holds a bitmap.
        assertTrue(AppHost.waitFor { screen.findViewById<ImageView>(R.id.appLogo).drawable is BitmapDrawable })

        screen.findViewById<View>(R.id.tvNavigate).performClick()
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(storeUrl, store.dataString)

        // The served description changes before Skip is pressed, so Main's fresh fetch can be told
        // apart by its text.
        serve("Moved again")
        screen.findViewById<View>(R.id.tvSkip).performClick()
        assertTrue(screen.isFinishing)
        val back = AppHost.follow(screen) as MainActivity
        // Opened from the demo screen, Main stays although its new ad data still has the status changed.
        assertTrue(AppHost.waitFor { File(back.filesDir, adDataFileName).readText().contains("Moved again") })
        assertFalse(back.isFinishing)
        // The ad container stays hidden, and the next check confirms Main starts no further
        // screen.
        assertFalse(back.findViewById<View>(R.id.adContainer).isShown)
        assertEquals(null, AppHost.follow(back))
    }

    /** isStatusChanged routing: online the splash opens Main; offline it opens Demo only when the stored status changed. */
    @Test
    fun splashRoutesByNetworkAndStoredStatus() {
        bootWithChangedStatus()
        val connectivity = shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java))
        fun splashOpens(): Class<*> {
            // Leftover started intents from the application are emptied first, so an earlier run's
            // intent is not mistaken for this splash's.
            while (shadowOf(AppHost.app).nextStartedActivity != null) Unit
            val splash = AppHost.launch(SplashActivity::class.java)
            var next: Activity? = null
            assertTrue(AppHost.waitFor { AppHost.follow(splash)?.also { next = it } != null })
            return next!!.javaClass
        }
        assertEquals(MainActivity::class.java, splashOpens())
        // The online run stores the served flag asynchronously, so the test waits for it before
        // going offline.
        assertTrue(AppHost.waitFor { AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false) })
        connectivity.setActiveNetworkInfo(null)
        assertEquals(DemoActivity::class.java, splashOpens())
        AppPref.getInstance().setValue("isStatusChanged", false)
        // Offline with the stored flag cleared, the splash falls back to Main.
        assertEquals(MainActivity::class.java, splashOpens())
    }
}
