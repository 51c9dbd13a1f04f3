/*
 * Robolectric test of the Favourites screen reached from My Work, with all state kept in the
 * shared card database that AppHost.boot sets up. It stores two favourite cards and one plain
 * card, opens My Work, taps the favourites icon and builds FavouritesActivity from the intent My
 * Work recorded. It then checks that only favourites are listed, that select-all toggles, and that
 * delete removes a card from the favourites. Last, it checks that a changed card returns RESULT_OK
 * through back, which makes My Work reload.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.autobusinesscardscanner.CardLists.openList
import com.jalsavan.autobusinesscardscanner.CardLists.row
import com.jalsavan.autobusinesscardscanner.CardLists.storeCard
import com.jalsavan.autobusinesscardscanner.CardLists.title
import com.jalsavan.autobusinesscardscanner.activities.FavouritesActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavouritesTest {
    @Test
    fun favouritesListRemoveAndReturn() {
        AppHost.boot()
        // Ann and Bob get fav = 1 and Cid keeps the default 0, so My Work should show 3 rows and
        // Favourites 2.
        storeCard("Ann", 1); storeCard("Bob", 1); storeCard("Cid")
        val myWork = openList(MyWorkActivity::class.java, 3)
        myWork.findViewById<View>(R.id.ivFav).performClick()
        // The recorded request is kept so that its intent can be reused further down to hand My
        // Work the Favourites result.
        val opened = shadowOf(myWork).nextStartedActivityForResult
        // Robolectric records started activities but does not run them, so the Favourites screen
        // is built here from the intent My Work sent.
        val fav = Robolectric.buildActivity(FavouritesActivity::class.java, opened.intent).setup().get()
        val list = fav.findViewById<RecyclerView>(R.id.rvCards)
        // Waiting for the laid-out child count as well as the adapter count makes sure row(i)
        // finds a bound view holder.
        assertTrue(AppHost.waitFor { list.adapter?.itemCount == 2 && list.childCount == 2 })
        assertEquals("Favourites", fav.title())
        assertFalse("Cid" in AppHost.texts(fav))

        // Select all takes every favourite from the first tap; a second tap ends the selection.
        fav.row(0).performClick()
        // With one row already tapped, select all counts both favourites, so the toolbar title
        // shows the count "2" and not the screen name.
        fav.findViewById<View>(R.id.tvSelectAll).performClick(); AppHost.idle()
        assertEquals("2", fav.title())
        // The second tap clears the selection, so the tap below starts a new selection of one row.
        fav.findViewById<View>(R.id.tvSelectAll).performClick(); AppHost.idle()

        fav.row(0).performClick()
        // Unlike My Work, no confirmation dialog is touched before the favourites list shrinks.
        fav.findViewById<View>(R.id.tvDelete).performClick()
        assertTrue(AppHost.waitFor { list.adapter?.itemCount == 1 })
        assertEquals(listOf("Bob"), BusinessCardScannerDatabase.getInstance(fav).businessCardDao().getFavCardList().map { it.fullName })

        // A card changed in its details screen makes back return OK, and My Work reloads.
        AppHost.idle(); fav.row(0).performLongClick()
        // A long press with nothing selected opens the card's details for a result.
        val details = shadowOf(fav).nextStartedActivityForResult
        shadowOf(fav).receiveResult(details.intent, Activity.RESULT_OK, null)
        fav.onBackPressed()
        assertTrue(fav.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(fav).resultCode)
        // Dan is stored after My Work's first load, so its list can reach 4 only if My Work
        // queries the database again on the OK result.
        storeCard("Dan")
        shadowOf(myWork).receiveResult(opened.intent, Activity.RESULT_OK, null)
        // 4 rows are Ann, Bob, Cid and Dan, which shows that delete in Favourites only unmarked
        // Ann and left the card stored.
        assertTrue(AppHost.waitFor { myWork.findViewById<RecyclerView>(R.id.rvCards).adapter?.itemCount == 4 })
    }
}
