/*
 * Robolectric tests of making a new card. The first test opens the create form from the main
 * screen, checks that typed fields show on the card's text stickers, saves through the editor into
 * the database, lands on My Work and finds the next form starting from the last values. The second
 * walks the form's validation of email, website, numbers and blank fields. The third checks that
 * cloneCustom gives a card copy that shares no editable state with its source.
 */
package com.jalsavan.autobusinesscardscanner

import android.app.Activity
import android.widget.EditText
import com.jalsavan.autobusinesscardscanner.activities.CreateCardDetailsScreen
import com.jalsavan.autobusinesscardscanner.activities.EditCardScreen
import com.jalsavan.autobusinesscardscanner.activities.MainActivity
import com.jalsavan.autobusinesscardscanner.activities.MyWorkActivity
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.EditedCardData
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker
import models.TextStickerData
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateCardTest {
    @Before
    fun setUp() = AppHost.boot()

    /**
     * A wrong id gives null here, which fails at the first use of the result.
     */
    private fun Activity.edit(id: Int) = findViewById<EditText>(id)

    private fun openCreate(): Activity {
        val main = AppHost.launch(MainActivity::class.java)
        // Idles a second so the main screen settles before its Create button is tapped.
        AppHost.idle(1000)
        main.findViewById<android.view.View>(R.id.tvCreate).performClick()
        val create = AppHost.follow(main)!!
        assertTrue(create is CreateCardDetailsScreen)
        AppHost.idle(500)
        // Empties any other intents the main screen started, so a later nextStartedActivity read
        // on it does not see stale ones.
        while (shadowOf(main).nextStartedActivity != null) Unit
        return create
    }

    /**
     * Returns the text of the first TextSticker with the given type; first throws if the card has
     * none of that type.
     */
    private fun stickerText(a: Activity, type: String) = a.findViewById<StickerView>(R.id.svAddDetails).stickers
        .filterIsInstance<TextSticker>().first { it.getTextType() == type }.getText()

    @Test
    fun createCardIsStoredAndListed() {
        val create = openCreate()
        // First time: the fields come from json/create_card.json (bold text in capitals).
        assertEquals("YOUR NAME", create.edit(R.id.edtFullName).text.toString())
        create.edit(R.id.edtFullName).setText("Ada Lovelace")
        create.edit(R.id.edtJobTitle).setText("Engineer")
        // Typing in the form updates the Full Name sticker at once, before any save.
        assertEquals("Ada Lovelace", stickerText(create, "Full Name"))
        create.findViewById<android.view.View>(R.id.ivSave).performClick()

        // Save starts the editor for a result; this gives that intent so the test can build the
        // editor and later reply to the form.
        val started = shadowOf(create).nextStartedActivityForResult
        assertEquals(EditCardScreen::class.java.name, started.intent.component!!.className)
        // Built by hand from the same intent, so the editor receives the card the form passed to
        // it.
        val editor = org.robolectric.Robolectric.buildActivity(EditCardScreen::class.java, started.intent).setup().get()
        AppHost.idle(500)
        // Compared ignoring case because the name may show in capitals on the card.
        assertTrue(editor.findViewById<StickerView>(R.id.sticker_view).stickers.any { (it as? TextSticker)?.getText().equals("Ada Lovelace", true) })
        editor.findViewById<android.view.View>(R.id.tvSave).performClick()
        assertTrue(AppHost.waitFor { editor.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        // Exactly one row shows the editor's save stored the card once.
        val rows = BusinessCardScannerDatabase.getInstance(create).businessCardDao().getCardList()
        assertEquals(1, rows.size)
        assertTrue(rows[0].fullName.equals("Ada Lovelace", true))
        assertEquals("Engineer", rows[0].jobTitle)
        val png = File(rows[0].frontImagePath!!)
        // The stored front image has a .png name and its first four bytes equal the listed
        // signature bytes.
        assertTrue(png.name.endsWith(".png") && png.readBytes().copyOf(4).contentEquals(byteArrayOf(-119, 80, 78, 71)))

        // Replying RESULT_OK to the form makes it open My Work and finish.
        shadowOf(create).receiveResult(started.intent, Activity.RESULT_OK, null)
        val myWork = AppHost.follow(create)!!
        assertTrue(myWork is MyWorkActivity && create.isFinishing)
        // My Work fills its list later, so the test waits for the name to appear.
        assertTrue(AppHost.waitFor { AppHost.texts(myWork).any { it.equals("Ada Lovelace", true) } })

        // The next Create starts from the last values.
        val again = openCreate()
        // The second form shows the last typed name in both the field and its sticker.
        assertEquals("Ada Lovelace", again.edit(R.id.edtFullName).text.toString())
        assertEquals("Ada Lovelace", stickerText(again, "Full Name"))
    }

    @Test
    fun validationRefusesBadFields() {
        val create = openCreate()
        val save = create.findViewById<android.view.View>(R.id.ivSave)
        // True only when no activity started, the latest toast is the validation message and, if
        // an id is given, that field carries an error; resetting toasts first keeps an older toast
        // from passing the check.
        fun refused(id: Int?): Boolean {
            ShadowToast.reset()
            save.performClick()
            val none = shadowOf(create).nextStartedActivity == null
            return none && ShadowToast.getTextOfLatestToast() == create.getString(R.string.valid_details_msg) &&
                (id == null || create.edit(id).error != null)
        }
        create.edit(R.id.edtEmail).setText("not-an-email")
        assertTrue(refused(R.id.edtEmail))
        create.edit(R.id.edtEmail).setText("a@b.com")
        create.edit(R.id.edtWebsite).setText("no site")
        assertTrue(refused(R.id.edtWebsite))
        create.edit(R.id.edtWebsite).setText("")
        // A blank middle line is passed over, but the line of letters gets the form refused.
        create.edit(R.id.edtNumber).setText("+1 555 0100\n\nabc")
        assertTrue(refused(R.id.edtNumber))
        // Fields holding only spaces count as empty, so the form is refused without naming one
        // field.
        listOf(R.id.edtFullName, R.id.edtCompany, R.id.edtJobTitle, R.id.edtAddress, R.id.edtNumber, R.id.edtEmail, R.id.edtWebsite)
            .forEach { create.edit(it).setText("  ") }
        assertTrue(refused(null))
        // Several good numbers, one per line, pass.
        create.edit(R.id.edtNumber).setText("+1 555 0100\n\n555 0199")
        save.performClick()
        assertEquals(EditCardScreen::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
    }

    @Test
    fun cloneCustomIsIndependent() {
        // The source card has one text sticker whose first matrix value is set, so the copy can be
        // checked field by field.
        val card = EditedCardData().apply {
            cardBackground = "bg_1"
            textData.add(TextStickerData().apply { text = "A"; matrixValues[0] = 1f })
        }
        // The copy's sticker text, matrix value, sticker list and background are all changed
        // below.
        val copy = card.cloneCustom()
        copy.textData[0].text = "B"
        copy.textData[0].matrixValues[0] = 2f
        copy.textData.clear()
        copy.cardBackground = "bg_2"
        // The source keeps its text, matrix value and background, so the copy owns its list, each
        // sticker and each matrix array.
        assertEquals("A", card.textData[0].text)
        assertEquals(1f, card.textData[0].matrixValues[0])
        assertEquals("bg_1", card.cardBackground)
    }
}
