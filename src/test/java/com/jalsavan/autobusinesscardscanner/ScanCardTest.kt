/*
 * Robolectric tests of card scanning, with the host's CameraDevice shadow in place of the real
 * camera. cardImage draws a synthetic card photo that the camera hands out after installCamera.
 * The scan test then goes from Main through the camera into the details form and checks each
 * OCR-filled field, saving, and the return to My Work. fill calls the details screen's private
 * extraction methods by reflection on chosen text blocks, so the rules that assign each entity to
 * a field can be tested without a camera. FORM fixes the field order that every expected list
 * follows.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.jalsavan.autobusinesscardscanner.activities.CameraActivity
import com.jalsavan.autobusinesscardscanner.activities.CardDetailsActivity
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.host.CameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** J3: scan a card from Main through the camera into the details form, and the rules that fill the form. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraDevice::class])
class ScanCardTest {
    /** A card photo: white, black text in four groups inside the band the camera overlay keeps. */
    private fun cardImage(): File {
        // A 900×1320 portrait bitmap with a white background and 32px black text.
        val bitmap = Bitmap.createBitmap(900, 1320, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 32f; isAntiAlias = true }
        var y = 414f
        for (line in listOf("Jane Roe", "Sales Manager", "", "Acme Widgets", "", "+1 555 123 4567", "jane@acme.com",
            "www.acme.com", "", "42 Main Street", "Springfield 62704")) {
            // An empty entry draws nothing but advances 70 instead of 40, so the gaps split the
            // text into groups: "Jane Roe" at 414, "Sales Manager" at 454, then "Acme Widgets" at
            // 564.
            canvas.drawText(line, 100f, y, paint); y += if (line.isEmpty()) 70f else 40f
        }
        val file = File.createTempFile("card", ".jpg")
        // Written as JPEG at quality 95 to a temp file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /**
     * The !! fails the test at once if the form lacks the view.
     */
    private fun Activity.field(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    @Config(qualifiers = "xxhdpi") // a phone's pixel density: the cropped frame is big enough to read
    fun scanFillsTheFormAndSaveStoresTheCard() {
        AppHost.boot()
        AppHost.installCamera(cardImage())
        val dao = BusinessCardScannerDatabase.getInstance(AppHost.app).businessCardDao()
        // The count before the scan is kept because the database may already hold cards, so the
        // check is "one more" rather than a fixed number.
        val before = dao.getCardList().size
        val main = AppHost.launch(MainActivity::class.java)
        main.findViewById<View>(R.id.tvScan)!!.performClick()
        // The Scan tap must have started CameraActivity; the cast checks it.
        val camera = AppHost.follow(main) as CameraActivity
        AppHost.showPreview(camera)
        camera.findViewById<View>(R.id.iBtnCapture)!!.performClick()
        lateinit var details: Activity
        // The details screen starts only after capture and processing, so the test polls until the
        // camera has started a next activity and keeps it.
        assertTrue(AppHost.waitFor { AppHost.follow(camera)?.also { details = it } != null })
        // The latest dialog right after capture is the scan's progress dialog; it must be gone
        // once the form is filled.
        val scanDialog = ShadowDialog.getLatestDialog()
        AppHost.waitFor { !scanDialog.isShowing && details.field(R.id.etAddress).isNotEmpty() }
        // The two address lines are joined with a newline into one address field, and notes stay
        // empty.
        assertEquals(listOf("Jane Roe", "Sales Manager", "Acme Widgets", "+1 555 123 4567", "jane@acme.com",
            "www.acme.com", "42 Main Street\nSpringfield 62704", ""), FORM.map { details.field(it) })
        assertFalse(scanDialog.isShowing)

        details.findViewById<View>(R.id.ivSave)!!.performClick()
        val cards = dao.getCardList()
        assertEquals(before + 1, cards.size)
        // The highest id is the card just saved.
        val card = cards.maxBy { it.id }
        assertEquals("Jane Roe", card.fullName)
        assertEquals("jane@acme.com", card.emailId)
        assertTrue(File(card.frontImagePath!!).length() > 0)
        // After saving, the details screen shows the stored name in its read-only field.
        assertEquals("Jane Roe", details.field(R.id.tvFullName))

        // Back opens My Work in place of the details screen.
        details.findViewById<View>(R.id.ivBack)!!.performClick()
        // Back from details starts My Work and finishes the details screen, rather than returning
        // to the camera.
        val myWork = AppHost.follow(details) as MyWorkActivity
        assertTrue(details.isFinishing)
        assertTrue(AppHost.waitFor { AppHost.texts(myWork).contains("Jane Roe") })
    }

    /** Hands OCR blocks to the form-filling rules of a details screen as the scan does; the form once [expected] shows. */
    private fun fill(blocks: List<String>, expected: List<String>): List<String> {
        AppHost.boot()
        // A blank card is inserted so the details screen has a real cardId to load.
        val id = BusinessCardScannerDatabase.getInstance(AppHost.app).businessCardDao().insertCardTable(CardsTable()).toInt()
        val details = AppHost.launch(CardDetailsActivity::class.java,
            Intent(AppHost.app, CardDetailsActivity::class.java).putExtra("cardId", id))
        // getDeclaredMethod finds methods declared on CardDetailsActivity itself, private ones
        // included, and setAccessible allows invoking them.
        fun method(name: String, vararg types: Class<*>) =
            CardDetailsActivity::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }
        // The extractor is created before any block is handed over, as the scan does.
        method("createEntityExtractor").invoke(details)
        for (block in blocks) method("extractEntities", String::class.java).invoke(details, block)
        // Only as many form fields as expected are read, so a shorter expected list ignores the
        // later fields.
        val form = { FORM.take(expected.size).map { details.field(it) } }
        // The wait's outcome is ignored; returning the form lets the caller's assertEquals show
        // the actual fields on a mismatch.
        AppHost.waitFor(5000) { form() == expected }
        return form()
    }

    @Test
    fun blocksFillFieldsByEntityType() {
        // Expected outcome: Globex after Acme Widgets is left out, the repeated +1 number and the
        // bare 5551234567 found in the address are not added again, and the date and money amount
        // go to notes.
        val expected = listOf("Jane Roe", "Sales Lead", "Acme Widgets", "+1 555 987 6543\n555 222 3333", "jane@acme.com",
            "www.acme.com", "Suite 5\n12 Main Street 5551234567", "14 March 2019\n\$950.00")
        assertEquals(expected, fill(listOf("Jane Roe\nSales Lead", "Member since 14 March 2019", "Acme Widgets", "Globex",
            "Suite 5\n12 Main Street 5551234567", "jane@acme.com\nwww.acme.com", "+1 555 987 6543", "5551234567",
            "Day rate \$950.00", "+1 555 987 6543", "555 222 3333"), expected))
        // A second block in parentheses becomes the job title, and with no date or money the notes
        // stay empty.
        assertEquals(listOf("Jane Roe", "(Founder)", ""), fill(listOf("Jane Roe", "(Founder)"), listOf("Jane Roe", "(Founder)", "")))
    }

    private companion object {
        /**
         * Field order for every expected list: name, job, company, mobile, email, website,
         * address, notes.
         */
        val FORM = listOf(R.id.etFullName, R.id.etJobTitle, R.id.etCompanyName, R.id.etMobileNumber, R.id.etEmail,
            R.id.etWebsite, R.id.etAddress, R.id.etNotes)
    }
}
