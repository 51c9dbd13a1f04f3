/*
 * Robolectric tests of the card editor, reached the way the create form opens it, so the editor
 * starts with a template card's text stickers. Helpers drive the screen with real touch events,
 * clicks and dialogs and read sticker state back through StickerView's toTextStickerData and
 * toDrawableStickerData. The tests cover text and image sticker styling, backgrounds, the camera
 * and share intents and saving; undo, redo and reset across three kinds of edit; the rotation
 * bar's progress-to-degree map; and a gallery image cropped to 16:9 that becomes the background.
 */
package com.jalsavan.autobusinesscardscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.jalsavan.autobusinesscardscanner.host.AppHost
import com.jalsavan.autobusinesscardscanner.utils.views.VerticalSlideColorPicker
import com.xiaopo.flying.sticker.CustomDrawableSticker
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class EditCardTest {
    /**
     * Set in setUp before any test runs; every helper below reads its views from this activity.
     */
    private lateinit var edit: Activity
    /**
     * These getters look the views up on each use, so they always come from the current editor.
     */
    private val sv get() = edit.findViewById<StickerView>(R.id.sticker_view)
    private val picker get() = edit.findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker)

    @Before
    fun setUp() {
        AppHost.boot()
        // The editor as Create opens it: Save on the create form hands its card over as "editedCard".
        val create = AppHost.launch(Class.forName("com.jalsavan.autobusinesscardscanner.activities.CreateCardDetailsScreen").asSubclass(Activity::class.java))
        AppHost.idle(500)
        create.findViewById<View>(R.id.ivSave).performClick()
        edit = AppHost.follow(create)!!
        AppHost.idle(500)
        // Confirms the activity reached through follow is the editor before any test uses it.
        assertEquals("EditCardScreen", edit.javaClass.simpleName)
    }

    /**
     * Idles after each click so work the click posts is done before the next check.
     */
    private fun click(id: Int) { edit.findViewById<View>(id).performClick(); AppHost.idle() }
    private fun touch(v: View, x: Float, y: Float, vararg actions: Int) {
        // Every event in one call uses the same point, time 0 and no meta state.
        for (a in actions) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
        AppHost.idle()
    }
    /**
     * A down then an up at (1,1), for buttons that react to touch events rather than to
     * performClick.
     */
    private fun press(id: Int) = touch(edit.findViewById(id), 1f, 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
    /** Touches a vertical seek bar at [f] of its height from the top, as a drag that starts and ends there. */
    private fun seek(id: Int, f: Float) = edit.findViewById<View>(id).let { touch(it, 1f, it.height * f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP) }
    /**
     * Drags down, moves and lifts at fraction f of the picker's height, then asks the picker which
     * colour that height maps to, so the test knows the colour that should be applied.
     */
    private fun pickColor(f: Float): Int {
        touch(picker, 1f, picker.height * f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        return picker.colorAt(picker.height * f)
    }
    /**
     * Drops the alpha byte and prints six upper-case hex digits after #; for example 0xFF3366CC
     * gives "#3366CC".
     */
    private fun hex(c: Int) = String.format("#%06X", 0xFFFFFF and c)
    /**
     * Reads the selected sticker's saved state; the !! fails the test when nothing is selected.
     */
    private fun text() = sv.toTextStickerData(sv.currentSticker!!)
    private fun textSticker(t: String) = sv.stickers.first { (it as? TextSticker)?.getText() == t }
    private fun addText(t: String) {
        click(R.id.tvAddTextSticker)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.edtEditText).setText(t)
        d.findViewById<View>(R.id.tvDone).performClick()
        AppHost.idle()
    }
    /**
     * Both sheets list their items in an rvBackgrounds list, and position is the child index,
     * which is sheet order; position 0 of the sticker sheet is sticker_1.
     */
    private fun pickFromSheet(id: Int, position: Int) {
        click(id)
        AppHost.idle()
        ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.rvBackgrounds).getChildAt(position).performClick()
        AppHost.idle()
    }
    /**
     * Draws the drawable into an 8x8 bitmap and returns the centre pixel, so backgrounds are
     * compared by colour rather than by object.
     */
    private fun pixel(d: Drawable?): Int {
        val b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        d!!.setBounds(0, 0, 8, 8); d.draw(Canvas(b))
        return b.getPixel(4, 4)
    }
    /**
     * Resolves a drawable by its resource name and returns its centre pixel for comparison with
     * the sticker view's background.
     */
    private fun bg(name: String) = pixel(edit.resources.getDrawable(edit.resources.getIdentifier(name, "drawable", edit.packageName), null))
    private fun decode(path: String) = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
    private fun enabled(id: Int) = edit.findViewById<View>(id).isEnabled
    private fun shown(id: Int) = edit.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun editCardDesign() {
        // The template's sticker count, used to check that added stickers are later removed again.
        val fields = sv.stickers.size
        // Blank text is refused in the dialog; real text becomes a new selected sticker.
        click(R.id.tvAddTextSticker)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.edtEditText).setText("  ")
        d.findViewById<View>(R.id.tvDone).performClick()
        // Blank text keeps the dialog open and puts an error on its field instead of adding a
        // sticker.
        assertTrue(d.isShowing); assertNotNull(d.findViewById<EditText>(R.id.edtEditText).error)
        d.findViewById<EditText>(R.id.edtEditText).setText("Hello")
        d.findViewById<View>(R.id.tvDone).performClick()
        AppHost.idle()
        assertEquals(fields + 1, sv.stickers.size)
        // Tap empty card: nothing selected; tap the new sticker (added in the middle): text panel with Delete.
        touch(sv, 1f, 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertNull(sv.currentSticker)
        // The new sticker is placed in the middle of the card, so a tap there selects it.
        touch(sv, sv.width / 2f, sv.height / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertEquals("Hello", (sv.currentSticker as TextSticker).getText())
        assertTrue(shown(R.id.llTextControls) && shown(R.id.tvDeleteText) && shown(R.id.ivLock))

        click(R.id.tvFont)
        edit.findViewById<ViewGroup>(R.id.rvFonts).getChildAt(1).findViewById<View>(R.id.tvFontType).performClick()
        // Font list child 1 is expected to be this font file.
        assertEquals("DejaVuSerif-Bold.ttf", text().fontName)
        click(R.id.ivBackOptions)
        click(R.id.tvTextColor)
        // The picked colour is stored on the sticker as its #RRGGBB text.
        assertEquals(hex(pickColor(0.3f)), text().textColor)
        click(R.id.ivBackOptions)
        click(R.id.tvAlignment); click(R.id.tvCenterAlign)
        assertEquals("Center", text().alignment)
        click(R.id.ivBackOptions)
        click(R.id.tvShadow); seek(R.id.seekBarShadow, 0.5f)
        assertTrue(text().shadowRadius > 0)
        click(R.id.ivBackOptions)
        click(R.id.tvOpacity); seek(R.id.seekBarOpacity, 0.5f)
        // Half of the opacity bar gives roughly half of 255, with room for touch rounding.
        assertTrue(text().alpha in 100..160)
        click(R.id.ivBackOptions)
        click(R.id.tvRotation); seek(R.id.seekBarRotation, 0.25f)
        // A quarter of the way down the bar gives 90 degrees, within 2.
        assertEquals(90f, text().rotation, 2f)
        click(R.id.ivBackOptions)
        val scale = text().scale
        click(R.id.tvZoom); seek(R.id.seekBarZoom, 0.2f)
        // Zooming raises the scale above its value before the touch.
        assertTrue(text().scale > scale)
        click(R.id.ivBackOptions)
        // Move pad; a locked sticker stays put.
        click(R.id.tvControls)
        var x = text().positionX
        press(R.id.iBtnRight)
        // The right button moves the sticker right.
        assertTrue(text().positionX > x)
        click(R.id.ivLock)
        assertTrue(sv.currentSticker!!.isLocked())
        x = text().positionX
        press(R.id.iBtnRight)
        // While locked, the right button leaves the position unchanged.
        assertEquals(x, text().positionX, 0.01f)
        click(R.id.ivLock)
        assertFalse(sv.currentSticker!!.isLocked())
        click(R.id.ivBackOptions)
        click(R.id.tvDeleteText)
        // Delete removes the selected sticker, bringing the count back to the template's.
        assertEquals(fields, sv.stickers.size)
        assertTrue(sv.stickers.none { (it as? TextSticker)?.getText() == "Hello" })

        // A sticker from the sheet, recoloured.
        pickFromSheet(R.id.tvAddDrawableSticker, 0)
        val sticker = sv.currentSticker as CustomDrawableSticker
        assertEquals("sticker_1", sv.toDrawableStickerData(sticker).path)
        click(R.id.tvDrawableColor)
        assertEquals(hex(pickColor(0.6f)), sv.toDrawableStickerData(sticker).colorCode)
        // Two backs leave the colour panel and then the sticker panel.
        click(R.id.ivBackOptions); click(R.id.ivBackOptions)

        // Background from resources, then from the colour picker.
        pickFromSheet(R.id.tvBackground, 2)
        // Position 2 of the background sheet is bg_3.
        assertEquals(bg("bg_3"), pixel(sv.background))
        click(R.id.tvBackgroundColor)
        val color = pickColor(0.8f)
        // The stored background colour is the picked colour with its alpha forced to full.
        assertEquals(color or 0xFF000000.toInt(), (sv.background as ColorDrawable).color)

        // Camera background starts the camera screen for the editor.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.tvCamera)
        val camera = shadowOf(edit).nextStartedActivity
        assertEquals("CameraActivity", camera.component!!.shortClassName.substringAfterLast('.'))
        // The "from" extra carries the name of the screen that opened the camera.
        assertEquals("EditCardScreen", camera.getStringExtra("from"))

        // Share: a chooser with the rendered PNG.
        click(R.id.ivShare)
        val chooser = shadowOf(edit).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertNotNull(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Exactly one PNG is expected in the external cache after sharing.
        val shared = edit.externalCacheDir!!.listFiles { f -> f.name.endsWith(".png") }!!.single()
        // The shared image is rendered at the sticker view's width.
        assertEquals(sv.width, decode(shared.path).width)

        // Save stores the card with its rendered image and returns OK.
        click(R.id.tvSave)
        assertTrue(AppHost.waitFor { edit.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The database file is read directly with SQL, and the last row is the card just saved.
        SQLiteDatabase.openDatabase(edit.getDatabasePath("BusinessCardScanner.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT full_name, front_image_path FROM cardsTable", null).use { c ->
                assertTrue(c.moveToLast())
                // The name is still the template's, since this test never edits it.
                assertEquals("YOUR NAME", c.getString(0))
                assertEquals(sv.width, decode(c.getString(1)).width)
            }
        }
    }

    @Test
    fun undoRedoResetAcrossTextDrawableAndBackground() {
        val fields = sv.stickers.size
        // The starting background's pixel, against which undo and reset are checked.
        val bg0 = pixel(sv.background)
        addText("Hi")
        click(R.id.tvAlignment); click(R.id.tvRightAlign)
        pickFromSheet(R.id.tvAddDrawableSticker, 1)
        pickFromSheet(R.id.tvBackground, 1)
        assertEquals(bg("bg_2"), pixel(sv.background))
        // Redo stays off while nothing has been undone.
        assertFalse(enabled(R.id.ivRedo))

        // Each undo reverts one edit in reverse order: background, then image sticker, then
        // alignment, then the added text.
        click(R.id.ivUndo)
        assertEquals(bg0, pixel(sv.background))
        click(R.id.ivUndo)
        assertEquals(fields + 1, sv.stickers.size)
        click(R.id.ivUndo)
        assertEquals("Left", sv.toTextStickerData(textSticker("Hi")).alignment)
        click(R.id.ivUndo)
        assertEquals(fields, sv.stickers.size)
        // With all four edits undone, both undo and reset are off.
        assertFalse(enabled(R.id.ivUndo) || enabled(R.id.ivReset))

        // Each redo reapplies one edit in the order they were first made.
        click(R.id.ivRedo)
        assertEquals("Left", sv.toTextStickerData(textSticker("Hi")).alignment)
        click(R.id.ivRedo)
        assertEquals("Right", sv.toTextStickerData(textSticker("Hi")).alignment)
        click(R.id.ivRedo)
        assertEquals("sticker_2", sv.toDrawableStickerData(sv.stickers.last { it is CustomDrawableSticker }).path)
        assertEquals(fields + 2, sv.stickers.size)
        click(R.id.ivRedo)
        assertEquals(bg("bg_2"), pixel(sv.background))
        assertFalse(enabled(R.id.ivRedo))

        // A new edit after an undo drops the redo history.
        click(R.id.ivUndo)
        click(R.id.tvBackgroundColor)
        pickColor(0.5f)
        assertFalse(enabled(R.id.ivRedo))

        // Reset takes confirmation through the dialog's cvReset card, then restores the template's
        // stickers and background and turns off undo, redo and reset.
        click(R.id.ivReset)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cvReset).performClick()
        AppHost.idle()
        assertEquals(fields, sv.stickers.size)
        assertEquals(bg0, pixel(sv.background))
        assertFalse(enabled(R.id.ivUndo) || enabled(R.id.ivRedo) || enabled(R.id.ivReset))
    }

    @Test
    fun rotationSeekBarMapsProgressToDegrees() {
        addText("A")
        click(R.id.tvRotation)
        val bar = edit.findViewById<android.widget.SeekBar>(R.id.seekBarRotation)
        // The bar starts at progress 360, the middle of its range.
        assertEquals(360, bar.progress)
        for ((progress, degrees) in listOf(720 to 180f, 540 to 90f, 361 to 0f, 200 to -80f, 1 to -180f, 360 to 0f)) {
            bar.progress = progress
            val r = text().rotation
            // Angles are compared modulo 360, so 180 and -180 match; for r = -180 and degrees =
            // 180, (-180 - 180 + 540) % 360 - 180 is 0.
            assertTrue("$progress -> $r", abs((r - degrees + 540f) % 360f - 180f) < 0.5f)
        }
    }

    @Test
    fun galleryImageIsCroppedTo16by9AndBecomesTheBackground() {
        val image = File(edit.cacheDir, "photo.png")
        // A 400x500 image filled with one colour, taller than 16:9, so the crop must cut its
        // height.
        image.outputStream().use { Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(R.id.tvGallery)
        val chooser = shadowOf(edit).nextStartedActivity
        // The gallery is opened through a chooser that wraps an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The gallery's content provider is the host's part: the picked uri reads the image file.
        val picked = Uri.parse("content://media/external/images/media/7")
        // The picked uri is given the image file's bytes, so reading it returns this image.
        shadowOf(edit.contentResolver).registerInputStream(picked, image.inputStream())
        // The gallery's result is handed to the editor by hand, which then starts the crop screen.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        AppHost.idle()
        val crop = AppHost.follow(edit)!!
        AppHost.idle(500)
        assertEquals("CropActivity", crop.javaClass.simpleName)
        // Saving without moving the crop keeps the full width of 400, and 16:9 at that width is
        // 400 * 9 / 16 = 225 high.
        crop.findViewById<View>(R.id.ivSave).performClick()
        assertTrue(AppHost.waitFor { crop.isFinishing })
        val result = shadowOf(crop).resultIntent
        val png = File(result.getStringExtra("filePath")!!)
        assertTrue(png.name.endsWith(".png"))
        val cropped = decode(png.path)
        assertEquals(400, cropped.width)
        assertEquals(225, cropped.height)
        // The crop result is handed back to the editor by hand, with the code and intent the crop
        // screen set.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(crop).resultCode, result)
        AppHost.idle()
        // The background is the cropped bitmap at its 400-pixel width.
        assertEquals(400, (sv.background as BitmapDrawable).bitmap.width)
        // The background change is recorded in the history, so undo turns on.
        assertTrue(enabled(R.id.ivUndo))
    }
}
