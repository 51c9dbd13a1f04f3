/*
 * Checks Main's update prompt against the store listing served by StandInServer. In a temp copy,
 * the listing's version text is rewritten from 1.0.3 to 1.0.10. Main then records isPublish and
 * playStoreVersion as strings and shows the update dialog, whose button opens the market link and
 * finishes Main. A second launch against the unmodified data must store isPublish as "false" and
 * open no new dialog.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun pref(key: String) = AppPref.getInstance().sharedPreferences.getString(key, null)

    /** J13: a newer store listing shows the update dialog with its version; an equal one shows none. */
    @Test
    fun newerListingShowsUpdateDialog() {
        AppHost.boot()
        val dir = tmp.newFolder()
        File("stubs/standin-data").copyRecursively(dir)
        val listing = File(dir, "store/listing.html")
        // The test expects 1.0.10 to count as newer than 1.0.3, even though a
        // character-by-character string comparison would rank it lower.
        listing.writeText(listing.readText().replace(">1.0.3<", ">1.0.10<"))
        StandInServer.start(dataDir = dir)

        val main = AppHost.launch(MainActivity::class.java)
        // The check runs asynchronously, so the test waits until isPublish has been written.
        assertTrue(AppHost.waitFor { pref("isPublish") != null })
        assertEquals("true", pref("isPublish"))
        assertEquals("1.0.10", pref("playStoreVersion"))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.new_version) + "1.0.10",
            dialog.findViewById<TextView>(R.id.tvAppVersion).text.toString())
        // Earlier started intents are emptied, so the next one comes from the update button.
        while (shadowOf(main).nextStartedActivity != null) Unit
        dialog.findViewById<View>(R.id.tvUpdateNow).performClick()
        assertEquals("market://details?id=${main.packageName}", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.isFinishing)

        StandInServer.start(dataDir = File("stubs/standin-data"))
        // Removing isPublish makes the next wait depend on a fresh write instead of the value left
        // from the first run.
        AppPref.getInstance().sharedPreferences.edit().remove("isPublish").apply()
        AppHost.launch(MainActivity::class.java)
        assertTrue(AppHost.waitFor { pref("isPublish") != null })
        assertEquals("false", pref("isPublish"))
        // The latest dialog being the same object proves the equal version opened no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
