/*
 * Follows one template from the list into CreateCardDetailsScreen and back. Clicking the second
 * template starts the editor for a result, passing an EditedCardData extra. The editor is built
 * from that same intent, and saving stores exactly one card row with a non-empty front image file.
 * Returning RESULT_OK to the list then opens MyWorkActivity.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.jalsavan.autobusinesscardscanner.activities.CreateCardDetailsScreen
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.activities.TemplatesActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.EditedCardData
import com.jalsavan.autobusinesscardscanner.host.AppHost
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TemplatesTest {
    @Test
    fun templateIsRenderedAndStored() {
        AppHost.boot()
        val templates = AppHost.launch(TemplatesActivity::class.java)
        val list = templates.findViewById<RecyclerView>(R.id.rvTemplates)
        // The wait is for three items and more than one laid-out child, so the view holder at
        // adapter position 1 exists before it is clicked.
        assertTrue(AppHost.waitFor { list.adapter?.itemCount == 3 && list.childCount > 1 })
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val started = shadowOf(templates).nextStartedActivityForResult
        val card = started.intent.getParcelableExtra<EditedCardData>("editedCard")!!
        assertEquals("template_preview_2", card.cardPreview)
        val create = Robolectric.buildActivity(CreateCardDetailsScreen::class.java, started.intent).setup().get()
        AppHost.idle(500)
        assertEquals(View.GONE, create.findViewById<View>(R.id.llHideOnEdit).visibility)
        val name = create.findViewById<EditText>(R.id.edtFullName).text.toString()
        // The name field is filled from the card's "Full Name" entry, compared here with its
        // surrounding whitespace trimmed.
        assertEquals(card.textData.first { it.textType == "Full Name" }.text.trim(), name)
        create.findViewById<View>(R.id.ivSave).performClick()
        assertTrue(AppHost.waitFor { create.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val rows = BusinessCardScannerDatabase.getInstance(create).businessCardDao().getCardList()
        // The whole list is compared, so a second saved row would fail the check.
        assertEquals(listOf(name), rows.map { it.fullName })
        assertTrue(File(rows[0].frontImagePath!!).length() > 0)

        // The editor was built by hand rather than started by the shadow, so its result is
        // delivered to the list manually.
        shadowOf(templates).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertTrue(AppHost.follow(templates) is MyWorkActivity)
    }
}
