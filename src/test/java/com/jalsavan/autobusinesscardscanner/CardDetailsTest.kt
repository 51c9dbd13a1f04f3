/*
 * Robolectric tests of a stored card's details screen. Each test inserts a card directly through
 * the DAO, opens My Work, long-presses that card's row and follows the started activity to the
 * details screen. The first test checks the shown fields and empty rows, the call, message, mail
 * and map pickers, the contact-insert and vCard share intents, then edits a field, captures a back
 * image through the camera screen and saves. The second checks that bad or empty forms are refused
 * with a toast and field errors while the stored row stays unchanged.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalsavan.autobusinesscardscanner.activities.CameraActivity
import com.jalsavan.autobusinesscardscanner.activities.CardDetailsActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.host.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J4: a stored card's details screen, and the validation of its form. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class])
class CardDetailsTest {
    /**
     * A getter rather than a stored value, so it is looked up on each use and not while the test
     * object is built, before setUp has booted the app.
     */
    private val dao get() = BusinessCardScannerDatabase.getInstance(AppHost.app).businessCardDao()

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Writes a real 320x200 bitmap, compressed at quality 90 in the given format, to a fresh temp
     * file, so image paths point at files that decode; PNG serves as the stored front image and
     * JPEG as the camera frame.
     */
    private fun image(format: Bitmap.CompressFormat) = File.createTempFile("img", ".img").apply {
        outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
    }

    private fun storeCard(name: String): CardsTable = CardsTable().apply {
        // Two numbers on separate lines, so the pickers and the contact intent have a choice;
        // website and notes are left empty so their rows should be hidden.
        fullName = name; jobTitle = "Designer"; companyName = "Acme"; mobileNumber = "555 123 4567\n555 765 4321"
        emailId = "ann@acme.com"; website = ""; address = "12 Main Street"; notes = ""
        frontImagePath = image(Bitmap.CompressFormat.PNG).absolutePath
        // The DAO returns the new row id as a Long; storing it in id lets later reads by card.id
        // find this row.
        id = dao.insertCardTable(this).toInt()
    }

    /** My Work with one stored card, long-pressed with no selection: the details screen it opens. */
    private fun openDetails(card: CardsTable): CardDetailsActivity {
        val myWork = AppHost.launch(MyWorkActivity::class.java)
        val list = myWork.findViewById<RecyclerView>(R.id.rvCards)!!
        // The list fills later, so the test waits for rows; with none yet, single below would
        // throw.
        assertTrue(AppHost.waitFor { list.childCount > 0 })
        // single fails when zero or several rows show this name, so each test must store a
        // distinct name.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvFullName).text == card.fullName }
        row.performLongClick()
        return AppHost.follow(myWork) as CardDetailsActivity
    }

    /**
     * The !! makes a missing view fail at once instead of at a later use.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.isShown

    /** Taps the row showing [value] in the latest picker dialog; returns the intent the screen started. */
    private fun Activity.pick(value: String): Intent {
        // The number, email and address pickers are all read through the same llPhoneNumbers rows
        // and tvPhoneNumber labels.
        val rows = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(R.id.llPhoneNumbers)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvPhoneNumber).text == value }.performClick()
        // nextStartedActivity removes the intent it returns, so each pick must be read before the
        // next action starts another.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun storedCardShowsEditsCapturesBackAndStartsActions() {
        val card = storeCard("Ann Lee")
        val details = openDetails(card)
        assertEquals("Ann Lee", details.text(R.id.tvFullName))
        assertEquals(card.mobileNumber, details.text(R.id.tvMobileNumber))
        assertTrue(details.shown(R.id.llAddress) && !details.shown(R.id.llWebsite) && !details.shown(R.id.llNotes))

        details.click(R.id.ivCall)
        // Picking the second line proves the call uses the chosen number and not simply the first.
        assertEquals("tel:555 765 4321", details.pick("555 765 4321").dataString)
        details.click(R.id.ivMessage)
        val sms = details.pick("555 123 4567")
        assertEquals(Intent.ACTION_CHOOSER, sms.action)
        // The SMS intent arrives wrapped in a chooser, so its smsto uri is read from EXTRA_INTENT.
        assertEquals("smsto:555 123 4567", sms.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        details.click(R.id.ivMail)
        assertEquals("mailto:ann@acme.com", details.pick("ann@acme.com").dataString)
        details.click(R.id.ivLocation)
        // The address is put in the geo query with spaces encoded as %20.
        assertEquals("geo:0,0?q=12%20Main%20Street", details.pick("12 Main Street").dataString)

        details.click(R.id.ivSaveContact)
        val contact = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, contact.action)
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME))
        // The two lines of the mobile number arrive as two phone rows, in their stored order.
        assertEquals(listOf("555 123 4567", "555 765 4321"), contact.getParcelableArrayListExtra<ContentValues>(
            ContactsContract.Intents.Insert.DATA)!!.map { it.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER) })

        details.click(R.id.ivShareContact)
        val share = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val uri = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val vcard = details.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        // The FN check includes the CRLF ending, so it fixes the vCard line breaks as well as the
        // name.
        assertTrue(vcard.startsWith("BEGIN:VCARD") && "FN:Ann Lee\r\n" in vcard && "TEL;TYPE=WORK,VOICE:555 765 4321" in vcard)

        // Edit, capture a back image on page 1, change a field, save.
        AppHost.installCamera(image(Bitmap.CompressFormat.JPEG))
        details.click(R.id.ivEdit)
        details.findViewById<TextView>(R.id.etJobTitle)!!.text = "Lead Designer"
        val pager = details.findViewById<ViewPager2>(R.id.vpCardImages)!!
        // Page 1 holds the back image; idling after the page change lets the pager lay out that
        // page so its view holder exists.
        pager.currentItem = 1
        AppHost.idle()
        (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The camera screen is reached through follow, the activity the details screen started.
        val camera = AppHost.follow(details) as CameraActivity
        AppHost.showPreview(camera)
        camera.click(R.id.iBtnCapture)
        assertTrue(AppHost.waitFor { camera.isFinishing })
        // Robolectric does not return results between activities by itself, so the camera's code
        // and intent are handed back to the details screen here.
        shadowOf(details).receiveResult(camera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // Saving waits until page 1 shows a drawable, so the captured image has reached the screen
        // first.
        assertTrue(AppHost.waitFor {
            ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)?.itemView
                ?.findViewById<android.widget.ImageView>(R.id.ivImage)?.drawable) != null })
        details.click(R.id.ivSave)
        // Read back through the DAO rather than the form, so the checks prove the save reached
        // storage.
        val saved = dao.getCardDataById(card.id)!!
        assertEquals("Lead Designer", saved.jobTitle)
        // A length above 0 shows a non-empty file was written at the stored back image path.
        assertTrue(File(saved.backImagePath!!).length() > 0)
        assertEquals("Lead Designer", details.text(R.id.tvJobTitle))
    }

    @Test
    fun saveRefusesInvalidOrEmptyForms() {
        val card = storeCard("Bo Kim")
        val details = openDetails(card)
        details.click(R.id.ivEdit)
        // Sets one field, saves, expects the refusal toast and, when given, the field's error,
        // then restores the old text so the next case fails only on its own field.
        fun refused(field: Int, value: String, error: Int?) {
            // This local value shadows the id parameter with the view itself.
            val field = details.findViewById<TextView>(field)!!
            val old = field.text.toString()
            field.text = value
            details.click(R.id.ivSave)
            assertEquals(details.getString(R.string.valid_details_msg), ShadowToast.getTextOfLatestToast())
            error?.let { assertEquals(details.getString(it), field.error?.toString()) }
            field.text = old
        }
        refused(R.id.etEmail, "ann@", R.string.invalid_email_id)
        refused(R.id.etWebsite, "not a site", R.string.invalid_web_url)
        // One bad line among good ones is enough for the form to be refused.
        refused(R.id.etMobileNumber, "555 123 4567\nabc", R.string.invalid_number)
        // After the main fields are blanked, a notes value of one space is still refused; only the
        // toast is checked, as no field error is expected.
        for (id in listOf(R.id.etFullName, R.id.etJobTitle, R.id.etCompanyName, R.id.etMobileNumber, R.id.etEmail, R.id.etAddress))
            details.findViewById<TextView>(id)!!.text = ""
        refused(R.id.etNotes, " ", null)
        // The stored job title is still the original, so none of the refused saves wrote anything.
        assertEquals("Designer", dao.getCardDataById(card.id)!!.jobTitle)
        // The edit layout is still shown after every refusal, so the screen stayed in edit mode.
        assertNotNull(details.findViewById<View>(R.id.rlEditCard)!!.takeIf { it.isShown })
    }
}
