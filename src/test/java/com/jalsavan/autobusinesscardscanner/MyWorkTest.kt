/*
 * Holds the CardLists helpers that the Favourites and My Work tests share, and the My Work screen
 * tests. storeCard writes a small real PNG and inserts a card row, openList launches a list screen
 * and waits until its rows are laid out, and row and title read the list and the toolbar.
 * myWorkListsSelectsDeletesAndFavourites goes from the empty state through listing, selection,
 * confirmed delete with image cleanup, opening details and adding to favourites. selectionRules
 * covers the edge cases of one card, taps while selecting and deselecting the last card.
 */
package com.jalsavan.autobusinesscardscanner

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.autobusinesscardscanner.activities.CameraActivity
import com.jalsavan.autobusinesscardscanner.activities.CardDetailsActivity
import com.jalsavan.autobusinesscardscanner.activities.FavouritesActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.jalsavan.autobusinesscardscanner.CardLists.openList
import com.jalsavan.autobusinesscardscanner.CardLists.row
import com.jalsavan.autobusinesscardscanner.CardLists.storeCard
import com.jalsavan.autobusinesscardscanner.CardLists.title
import java.io.File

/** Card rows for the My Work and Favourites tests. */
object CardLists {
    /** Stores a card with a front image file (favourite when [fav]). */
    fun storeCard(name: String, fav: Int = 0): CardsTable {
        // The file is named after the card, so two cards with the same name share, and overwrite,
        // one image.
        val img = File(AppHost.app.filesDir, "$name.png")
        // A real 40×20 PNG is written so the list has a decodable front image, which the drawable
        // check on row 2 waits for.
        img.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val card = CardsTable().apply {
            fullName = name; jobTitle = "$name job"; address = "$name street"; frontImagePath = img.path; isFavourite = fav
        }
        // The DAO returns the new row id as a Long; it is stored on the card so tests can compare
        // it with the cardId extra.
        card.id = BusinessCardScannerDatabase.getInstance(AppHost.app).businessCardDao().insertCardTable(card).toInt()
        return card
    }

    /** Opens a card list screen and waits until it shows [count] rows. */
    fun <T : Activity> openList(cls: Class<T>, count: Int): T = AppHost.launch(cls).also { a ->
        assertTrue(AppHost.waitFor { a.findViewById<RecyclerView>(R.id.rvCards).let { it.adapter?.itemCount == count && it.childCount == count } })
    }

    /**
     * The !! throws when the position has no bound view holder, which is why openList also waits
     * for the child count.
     */
    fun Activity.row(i: Int): View = findViewById<RecyclerView>(R.id.rvCards).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * The toolbar title shows either the screen name or the number of selected cards.
     */
    fun Activity.title() = findViewById<TextView>(R.id.tvToolbarTitle).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class MyWorkTest {
    /**
     * A getter, so every use fetches the DAO from the database instance for the current app.
     */
    private val dao get() = BusinessCardScannerDatabase.getInstance(AppHost.app).businessCardDao()

    @Before
    fun setUp() = AppHost.boot()

    /**
     * The selection bar's visibility shows whether selection mode is on.
     */
    private fun Activity.bar() = findViewById<View>(R.id.llSelectionBar).visibility

    @Test
    fun myWorkListsSelectsDeletesAndFavourites() {
        // No cards are stored yet, so the list waits for 0 rows and the empty view must be
        // visible.
        val empty = openList(MyWorkActivity::class.java, 0)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.llEmptyViewMain).visibility)
        assertTrue(AppHost.waitFor { empty.getString(R.string.no_card) in AppHost.texts(empty) })
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        // From the empty state, the create button opens the camera, since the permission was just
        // granted.
        empty.findViewById<View>(R.id.ivCreate).apply { assertTrue(isShown) }.performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(empty).nextStartedActivity.component!!.className)

        // Three cards are stored and a new My Work screen is opened that should list all three.
        val cards = listOf("Ann", "Bob", "Cid").map { storeCard(it) }
        val a = openList(MyWorkActivity::class.java, 3)
        assertTrue(AppHost.texts(a).containsAll(listOf("Ann", "Bob job", "Cid street")))
        // Thumbnails load after the rows are bound, so the test waits for the drawable instead of
        // checking it once.
        assertTrue(AppHost.waitFor { a.row(2).findViewById<ImageView>(R.id.ivCard).drawable != null })

        // A tap with nothing selected starts selection: the title becomes "1" and the bar appears.
        a.row(0).performClick()
        assertEquals("1", a.title()); assertEquals(View.VISIBLE, a.bar())
        // During selection a long press toggles the row: the first press brings the count to 2,
        // the second back to 1.
        a.row(1).performLongClick(); AppHost.idle()
        assertEquals("2", a.title())
        assertEquals(View.VISIBLE, a.row(1).findViewById<View>(R.id.ivSelected).visibility)
        a.row(1).performLongClick(); AppHost.idle()
        assertEquals("1", a.title())
        // Select all takes all 3 rows and checks the box; a second tap clears everything and
        // leaves selection mode, restoring "My Work".
        a.findViewById<View>(R.id.tvSelectAll).performClick(); AppHost.idle()
        assertEquals("3", a.title()); assertTrue(a.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)
        a.findViewById<View>(R.id.tvSelectAll).performClick(); AppHost.idle()
        assertEquals("My Work", a.title()); assertEquals(View.GONE, a.bar())

        // Delete asks first, then removes the rows and their image files.
        a.row(0).performClick(); a.row(1).performLongClick()
        // Delete only opens a confirmation dialog; nothing is removed until btnDelete in that
        // dialog is clicked.
        a.findViewById<View>(R.id.tvDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        assertTrue(AppHost.waitFor { a.findViewById<RecyclerView>(R.id.rvCards).adapter!!.itemCount == 1 })
        assertEquals(listOf("Cid"), dao.getCardList().map { it.fullName })
        // The front images of the two deleted cards are gone while Cid's file stays on disk.
        assertFalse(File(cards[0].frontImagePath!!).exists() || File(cards[1].frontImagePath!!).exists())
        assertTrue(File(cards[2].frontImagePath!!).exists())

        // Long-press without a selection opens the card's details.
        AppHost.idle(); a.row(0).performLongClick()
        // With selection ended, a long press opens CardDetailsActivity for a result with the
        // card's id under "cardId".
        val details = shadowOf(a).nextStartedActivityForResult
        assertEquals(CardDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals(cards[2].id, details.intent.getIntExtra("cardId", -1))

        a.row(0).performClick()
        // Adding the selected card to favourites marks it in the database and opens the Favourites
        // screen.
        a.findViewById<View>(R.id.tvAddToFav).performClick()
        assertEquals(listOf("Cid"), dao.getFavCardList().map { it.fullName })
        assertEquals(FavouritesActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun selectionRules() {
        // Selecting the only card means all are selected.
        storeCard("Ann")
        // With one card, selecting it selects every card, so the select-all box is checked and its
        // label switches to "de-select all".
        val one = openList(MyWorkActivity::class.java, 1)
        one.row(0).performClick()
        assertTrue(one.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)
        assertEquals(one.getString(R.string.de_select_all), one.findViewById<TextView>(R.id.tvSelectAll).text.toString())

        storeCard("Bob")
        // With two cards, one selected row is not all, so the box stays unchecked.
        val a = openList(MyWorkActivity::class.java, 2)
        a.row(0).performClick()
        assertFalse(a.findViewById<CheckBox>(R.id.cbSelectAll).isChecked)
        // A tap while selecting changes nothing; removing the last selected card ends selection.
        a.row(1).performClick()
        // The tap on row 1 left the count at 1, so plain taps do not change an active selection.
        assertEquals("1", a.title())
        // Long-pressing the only selected row deselects it, which ends selection mode and hides
        // the bar.
        a.row(0).performLongClick(); AppHost.idle()
        assertEquals("My Work", a.title())
        assertEquals(View.GONE, a.bar())
        // With selection over, a long press opens details again instead of selecting.
        a.row(1).performLongClick()
        assertEquals(CardDetailsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
