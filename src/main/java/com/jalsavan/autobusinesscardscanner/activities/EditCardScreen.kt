/*
 * Lets the user edit a scanned business card: text and drawable stickers sit on a StickerView over
 * a background, and the result can be saved to the database or shared as an image. Card state
 * lives as EditedCardData snapshots. loadEditedCard pushes the first snapshot, and each recorded
 * change pushes a clone that marks the changed sticker or the old background. undo moves the top
 * snapshot to redoStack and redo moves it back. Tool panels are swapped by hideAllControls
 * followed by showing one panel, and background images come back through onActivityResult by
 * request code.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import adapter.FontAdapter
import app.camera.CameraBaseActivity

import com.common.module.view.CustomRecyclerView
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardDao
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.EditedCardData
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.jalsavan.autobusinesscardscanner.utils.views.VerticalSeekBar
import com.jalsavan.autobusinesscardscanner.utils.views.VerticalSlideColorPicker
import com.otaliastudios.cameraview.PictureResult
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker

import constants.AssetNames
import constants.EditorSettings

import app.ads.tempDir
import app.ads.showBackgroundSelector
import app.ads.showBackgroundSelectorDialog
import app.ads.showEditTextDialog
import app.ads.showResetAlertDialog
import app.ads.PermissionUtils
import app.ads.UriUtils
import app.ads.tintDrawable
import app.ads.createCardImageFile
import app.ads.createDrawableSticker
import app.ads.createTextSticker
import app.ads.openAppSettings
import app.ads.getDrawableByName
import app.ads.getExternalCacheDirectory
import app.ads.getMediaDirectory
import app.ads.notifyMediaScanner
import app.ads.saveBitmapAsPng
import app.ads.shareImage

import callbacks.CompletionCallback
import callbacks.RecyclerClickListener
import callbacks.TextChangeListener

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.truncate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.AppLogger

import models.DrawableStickerData
import models.TextStickerData

import org.jsoup.helper.StringUtil

import com.xiaopo.flying.sticker.CustomDrawableSticker
import com.xiaopo.flying.sticker.StickerIcon

/**
 * The activity is its own click listener and sticker-operation listener, so one onClick switch and
 * the callbacks at the end of the class drive every button and gesture.
 */
class EditCardScreen : CameraBaseActivity(), View.OnClickListener, StickerView.OnStickerOperationListener {

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell results apart. The
     * two permission codes also go to openAppSettings, so returning from the settings screen lands
     * in the matching permission branch.
     */
    private val cropRequestCode = 1882
    private val galleryPermissionRequestCode: Int = 1922
    private val cameraPermissionRequestCode: Int = 1923
    /**
     * Declared as var arrays because PermissionUtils takes the whole array. On Android 13 and
     * above the gallery path does not check this permission at all.
     */
    private var galleryPermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    private var cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * The scope has its own Job and is not tied to the activity lifecycle. Launches run on IO
     * unless they switch context.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Job().plus(Dispatchers.IO))
    /**
     * Bundle keys under which both history stacks are serialized in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private val undoListKey: String = "undoList"
    private val redoListKey: String = "redoList"
    private val pickImageRequestCode: Int = 2131
    private val cameraRequestCode: Int = 2130
    /**
     * The top entry is the current card state and the bottom entry is the card as first loaded.
     * Recording methods read undoStack[size - 1], so they need at least that base entry. The undo
     * and reset buttons are enabled only while more than the base entry is present.
     */
    private var undoStack: ArrayList<EditedCardData> = ArrayList()
    /**
     * Holds entries moved off undoStack by undo. recordStickerChange and recordBackgroundChange
     * clear it, so redo only replays a straight run of undos.
     */
    private var redoStack: ArrayList<EditedCardData> = ArrayList()
    /**
     * When null, loadEditedCard reads the "editedCard" intent extra and treats the load as first.
     * Reset sets it back to null to get the original card again.
     */
    private var currentCardData: EditedCardData? = null
    /**
     * Guards onResume so the one-shot global layout listener, and so the card load, is registered
     * once per activity instance.
     */
    private var layoutListenerAdded: Boolean = false
    private var pendingPermissionFlag: Boolean = false
    /**
     * Filled by loadFontNames from the assets "fonts" folder. It stays null if listing fails.
     */
    private var fontNames: Array<String>? = null
    /**
     * Mode flags route the shared color picker. The text mode is tested before the drawable mode,
     * and with both false the picker changes the background.
     */
    private var textColorMode: Boolean = false // To track if the color picker is for text
    private var drawableColorMode: Boolean = false // To track if the color picker is for drawable stickers
    /**
     * Keyed by a text sticker's type string. In loadEditedCard, a drawable whose key equals a type
     * is created linked to that text sticker.
     */
    private val textStickersByType: MutableMap<String, Sticker> = HashMap()
    /**
     * Starts true so the first onColorChanged callback after setup is swallowed and the flag flips
     * to false. Later preview callbacks are applied.
     */
    private var colorChangeEnabled = true

    /**
     * The overlay is made visible on the main thread before the background work starts, so it is
     * up for the whole save.
     */
    @SuppressLint("StaticFieldLeak")
    private fun saveCard() {

        findViewById<LinearLayout>(R.id.llOverLay).visibility = View.VISIBLE

        // The database work runs on IO. Back on Main, SaveResultHandler hides the overlay, tells
        // the outcome and closes the screen, with RESULT_OK only when a row was inserted.
        coroutineScope.launch(Dispatchers.IO) {
            // saveCardToDatabase suspends. It hops to Main to draw the view and stays on IO for
            // the file and database work.
            val isSaved: Boolean = saveCardToDatabase()
            withContext(Dispatchers.Main) {
                SaveResultHandler(this@EditCardScreen, isSaved).handle()
            }
        }

    }

    /**
     * Each branch is chosen only by request code. The two permission branches run when the user
     * comes back from the app settings screen, and they re-check the permission without prompting
     * again. Any other request code falls through with no action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setExternalScreenOpen(false)
        when {
            requestCode == galleryPermissionRequestCode -> {
                // Returned from the app settings screen
                openGalleryIfPermitted()
            }
            requestCode == cameraPermissionRequestCode -> {
                // Returned from the app settings screen
                openCameraIfPermitted()
            }
            requestCode == pickImageRequestCode -> {
                onGalleryResult(resultCode, data)
            }
            requestCode == cameraRequestCode -> {
                onCameraResult(resultCode, data)
            }
            requestCode == cropRequestCode -> {
                onCropResult(resultCode, data)
            }
        }
    }

    /**
     * Reached after CropActivity returns. The path in the "filePath" extra becomes the background
     * and is recorded as "imageFilePath", so undo, redo and loadEditedCard can rebuild it from the
     * same path. A missing extra or a cancelled crop leaves the card unchanged.
     */
    private fun onCropResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("filePath")) {

                val filepath: String? = data.getStringExtra("filePath")
                if (filepath != null) {
                    val stickerView = findViewById<StickerView>(R.id.sticker_view)
                    if (stickerView != null) {
                        stickerView.background = UriUtils.getDrawableFromPath(filepath)
                    }
                    // The background change is recorded even when the sticker view lookup returns
                    // null.
                    recordBackgroundChange(filepath, "imageFilePath")
                }
            }
        }
    }

    /**
     * The captured picture is not carried in the intent. It comes from the companion's weak
     * reference set by rememberPictureResult. If that reference is null or has been cleared,
     * result is null and nothing happens.
     */
    private fun onCameraResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val result: PictureResult? = pictureReference?.get()
            // The intent is read before getCameraSize() is used for the bitmap size and, later,
            // the crop.
            readSizesFromIntent(data)

            // PictureResult.toBitmap delivers the bitmap later through the callback. A null bitmap
            // is passed on, and cropAndSaveBitmap ignores it.
            result?.toBitmap(getCameraSize()!!.width, getCameraSize()!!.height) { bitmap: Bitmap? ->
                cropAndSaveBitmap(bitmap)
            }
        }
    }

    /**
     * A picked image is not used directly. It is copied into a file in tempDir and handed to
     * CropActivity by path, and the cropped result returns under cropRequestCode to onCropResult.
     */
    private fun onGalleryResult(resultCode: Int, data: Intent?) {

        //Result code is RESULT_OK only if the user selects an image
        if (resultCode == Activity.RESULT_OK) {

            // Both early returns cover a RESULT_OK with no intent or no URI. The card stays as it
            // is.
            data ?: return

            data.data ?: return

            data.data?.let { uri ->

                var documentFile = DocumentFile.fromSingleUri(this, uri)
                var name: String? = null
                documentFile?.let {
                    name = it.name
                }

                // The millisecond prefix keeps two picks of the same image from writing to the
                // same temp file.
                val file = File(UriUtils.getDirectoryPath(this, tempDir) + "/"
                        + System.currentTimeMillis() + "_" + name)
                UriUtils.copyUriToFile(uri, file, this)

                val intent = Intent(this@EditCardScreen, CropActivity::class.java)
                intent.putExtra("filePath", file.absolutePath)
                startActivityForResult(intent, cropRequestCode)

            }
        }
    }

    /**
     * Scales the overlay rectangle from camera size to bitmap size and cuts it from the center.
     * Example: bitmap 3000x4000, camera 1080x1440, overlay 1000x600. cropWidth is 3000*1000/1080 =
     * 2777.78 and cropHeight is 4000*600/1440 = 1666.67. xOffset is ceil(111.11) = 112 and yOffset
     * is ceil(1166.67) = 1167. The cut is 2777x1666 starting at (112, 1167).
     */
    private fun cropAndSaveBitmap(bitmap: Bitmap?) {
        bitmap?.let {
            // Crop the centered overlay area out of the captured picture
            val cropHeight: Float =
                    abs(bitmap.height.toFloat() * getOverlaySize()!!.height / getCameraSize()!!.height)
            val cropWidth: Float = abs(bitmap.width.toFloat() * getOverlaySize()!!.width / getCameraSize()!!.width)
            // Rounding the offset up and truncating the size keeps offset plus size within the
            // bitmap whenever the scaled crop is no larger than the bitmap. For example, width 100
            // and crop 99.5 give offset 1 and size 99, which ends at 100.
            val xOffset: Int = ceil((bitmap.width - cropWidth) / 2f).toInt()
            val yOffset: Int = ceil((bitmap.height - cropHeight) / 2f).toInt()

            val croppedBitmap: Bitmap = Bitmap.createBitmap(bitmap, xOffset, yOffset,
                    abs(cropWidth).toInt(), abs(cropHeight).toInt())
            // The cropped PNG goes to the external cache directory. If the file or the PNG write
            // fails, the background and the undo history stay as they were.
            val file: File? = createCardImageFile(getExternalCacheDirectory())
            if (file != null) {
                val resultImageFile: File? = saveBitmapAsPng(file, croppedBitmap)
                resultImageFile?.let {
                    val stickerView = findViewById<StickerView>(R.id.sticker_view)
                    if (stickerView != null) {
                        stickerView.background = UriUtils.getDrawableFromPath(it.path)
                    }
                    recordBackgroundChange(it.path, "imageFilePath")
                }
            }
        }
    }

    // Record background changes in the undo stack
    private fun recordBackgroundChange(resource: String, type: String) {
        // Needs a non-empty undoStack. The new entry is a clone of the top entry whose old
        // background fields hold the previous state and whose current fields hold the new one.
        // undoBackgroundChange applies the old pair and redoBackgroundChange applies the new pair.
        // The type string is one of "imageFilePath", "color" or "resource".
        val lastState = undoStack[undoStack.size - 1]
        val newState = lastState.cloneCustom()

        // Set previous resource and type as old, and the current as new
        newState.setOldCardBackground(lastState.cardBackground)
        newState.setOldCardBackgroundType(lastState.cardBackgroundType)

        newState.setCardBackground(resource)
        newState.setCardBackgroundType(type)

        undoStack.add(newState)
        // currentCardData gets its own copy of the newest state. loadEditedCard rebuilds from it
        // whenever it is non-null.
        currentCardData = newState.cloneCustom()

        updateUndoRedoButtons()
        // A new background choice drops any redo history. The buttons are refreshed again
        // afterwards so redo is disabled.
        clearRedoStack()
        updateUndoRedoButtons()
    }

    // Undo the last action (either text, drawable, or background change)
    private fun undo() {
        // The kind of entry is picked in a fixed order: text sticker change, then drawable change,
        // then background change. An entry with none of these set stays on undoStack, and the
        // click does nothing.
        if (undoStack.isEmpty()) return

        val lastState = undoStack[undoStack.size - 1]

        when {
            lastState.changedTextSticker != null -> undoTextChange(lastState)
            lastState.changedDrawableSticker != null -> undoDrawableChange(lastState)
            lastState.oldCardBackground != null -> undoBackgroundChange(lastState)
        }
    }

    // Handle undo for text sticker changes
    private fun undoTextChange(lastState: EditedCardData) {
        // changedTextSticker holds the sticker as it was before the change. For an added sticker
        // it is a fresh TextStickerData carrying only the id (see applyTextStickerChange). Undo
        // therefore removes the live sticker by id and then either stops, if the stored text is
        // empty, or rebuilds the old version.
        val changedTextSticker = lastState.changedTextSticker

        findViewById<StickerView>(R.id.sticker_view).removeStickerById(changedTextSticker!!.getStickerId())

        // An empty stored text marks an "add" entry. Removing the sticker is the whole undo, and
        // the panels return to the main controls because the selected sticker is gone.
        if (TextUtils.isEmpty(changedTextSticker.getText())) {
            redoStack.add(undoStack.removeAt(undoStack.size - 1))

            hideAllControls()
            showMainControls()

            updateUndoRedoButtons()
            return
        }

        // The sticker is rebuilt with the same id so later undo, redo and change records still
        // match it. placeTextSticker places it from the position stored relative to the card size,
        // and the saved matrix then restores the exact transform, including scale and rotation.
        val sticker = createTextSticker(changedTextSticker, null)
        if (sticker != null) {
            sticker.setStickerId(changedTextSticker.getStickerId())
            findViewById<StickerView>(R.id.sticker_view).placeTextSticker(
                    sticker,
                    changedTextSticker.getPositionX(),
                    changedTextSticker.getPositionY(),
                    lastState.cardWidth, lastState.cardHeight,
                    changedTextSticker.getRotation()
            )

            val matrix = Matrix()
            matrix.setValues(changedTextSticker.getMatrixValues())
            sticker.setMatrix(matrix)

            findViewById<StickerView>(R.id.sticker_view).setLocked(false)
            findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
            findViewById<StickerView>(R.id.sticker_view).invalidate()

            if (!TextUtils.isEmpty(changedTextSticker.getTextType())) {
                // The type map is pointed at the new sticker object, because the old one was
                // removed from the view.
                textStickersByType[changedTextSticker.getTextType()] = sticker
            }
            // The entry moves to redoStack only when the sticker could be rebuilt. If
            // createTextSticker returns null, the entry stays on undoStack.
            redoStack.add(undoStack.removeAt(undoStack.size - 1))
        }

        updateUndoRedoButtons()
    }

    // Handle undo for drawable sticker changes
    private fun undoDrawableChange(lastState: EditedCardData) {
        // Works like undoTextChange for drawable stickers: an empty path marks an "add" entry.
        // Otherwise the old drawable is reloaded from a file path or, for resources, by name.
        val changedDrawable = lastState.changedDrawableSticker

        findViewById<StickerView>(R.id.sticker_view).removeStickerById(changedDrawable!!.getStickerId())

        if (TextUtils.isEmpty(changedDrawable.getPath())) {
            redoStack.add(undoStack.removeAt(undoStack.size - 1))

            hideAllControls()
            showMainControls()

            updateUndoRedoButtons()
            return
        }

        // For a file-based drawable whose file no longer exists, or a drawable that cannot be
        // loaded, the sticker stays removed and the entry still moves to redoStack.
        val drawable: Drawable? = if (!changedDrawable.isResource()) {
            val file = File(changedDrawable.getPath())
            if (file.exists()) {
                UriUtils.getDrawableFromPath(changedDrawable.getPath())
            } else {
                redoStack.add(undoStack.removeAt(undoStack.size - 1))
                updateUndoRedoButtons()
                return
            }
        } else {
            getDrawableByName(this, changedDrawable.getPath())
        }

        if (drawable == null) {
            redoStack.add(undoStack.removeAt(undoStack.size - 1))
            updateUndoRedoButtons()
            return
        }
        // The third argument is null, so an undone drawable is not linked to any text sticker,
        // unlike stickers created in loadEditedCard.
        val sticker = createDrawableSticker(drawable, changedDrawable, null)
        if (sticker != null) {
            sticker.setStickerId(changedDrawable.getStickerId())
            findViewById<StickerView>(R.id.sticker_view).placeDrawableSticker(
                    sticker,
                    changedDrawable.getPositionX(),
                    changedDrawable.getPositionY(),
                    lastState.cardWidth,
                    lastState.cardHeight,
                    changedDrawable.getWidth(),
                    changedDrawable.getHeight(),
                    changedDrawable.getRotation()
            )

            val matrix = Matrix()
            matrix.setValues(changedDrawable.getMatrixValues())
            sticker.setMatrix(matrix)
        }

        // These view updates and the move to redoStack run even if createDrawableSticker returned
        // null.
        findViewById<StickerView>(R.id.sticker_view).setLocked(false)
        findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
        findViewById<StickerView>(R.id.sticker_view).invalidate()

        redoStack.add(undoStack.removeAt(undoStack.size - 1))
        updateUndoRedoButtons()
    }

    // Handle undo for background changes
    private fun undoBackgroundChange(lastState: EditedCardData) {
        // Restores the background recorded before the change. "color" values are hex strings such
        // as "#3366CC" from the color picker, "resource" values are drawable names, and
        // "imageFilePath" values are file paths. A blank old value or type returns early and
        // leaves the entry on undoStack. An unknown type changes nothing but still moves the
        // entry.
        val oldResource = lastState.oldCardBackground
        val oldType = lastState.oldCardBackgroundType

        if (StringUtil.isBlank(oldResource) || StringUtil.isBlank(oldType)
        ) return

        when (oldType) {
            "imageFilePath" -> {
                findViewById<StickerView>(R.id.sticker_view).background = UriUtils.getDrawableFromPath(oldResource)
            }
            "color" -> {
                findViewById<StickerView>(R.id.sticker_view).background = ColorDrawable(Color.parseColor(oldResource))
            }
            "resource" -> {
                findViewById<StickerView>(R.id.sticker_view).background =
                        getDrawableByName(this, oldResource)
            }
        }

        redoStack.add(undoStack.removeAt(undoStack.size - 1))
        updateUndoRedoButtons()
    }

    // Redo the last action (either text, drawable, or background change)
    private fun redo() {
        // Mirrors undo over the top of redoStack. The background branch requires the same
        // non-empty old fields that undo used, so only background entries undo could pop reach it.
        if (redoStack.isEmpty()) return
        val nextState = redoStack[redoStack.size - 1]

        when {
            nextState.changedTextSticker != null -> redoTextChange(nextState)
            nextState.changedDrawableSticker != null -> redoDrawableChange(nextState)
            !TextUtils.isEmpty(nextState.oldCardBackground)
                    && !TextUtils.isEmpty(nextState.oldCardBackgroundType) -> redoBackgroundChange(nextState)

        }
    }

    // Handle redo for text sticker changes
    private fun redoTextChange(nextState: EditedCardData) {
        // The entry's changedTextSticker holds the old or id-only data. The after-change data is
        // looked up by id in nextState.textData, so for an "add" entry redo recreates the added
        // sticker. If no data matches, the sticker stays removed and the panels go back to the
        // main controls.
        val changedText: TextStickerData? = nextState.changedTextSticker
        val actualTextSticker = nextState.textData.find { textSticker ->
            textSticker.getStickerId() == changedText!!.getStickerId()
        }

        findViewById<StickerView>(R.id.sticker_view).removeStickerById(changedText!!.getStickerId())

        if (actualTextSticker != null) {
            val sticker = createTextSticker(actualTextSticker, null)
            if (sticker != null) {
                sticker.setStickerId(actualTextSticker.getStickerId())
                findViewById<StickerView>(R.id.sticker_view).placeTextSticker(
                        sticker,
                        actualTextSticker.getPositionX(),
                        actualTextSticker.getPositionY(),
                        nextState.cardWidth, nextState.cardHeight,
                        actualTextSticker.getRotation()
                )

                val matrix = Matrix()
                matrix.setValues(actualTextSticker.getMatrixValues())
                sticker.setMatrix(matrix)

                // The type test uses the changed entry, while the map key comes from the restored
                // data. An id-only "add" entry with an empty type therefore adds no map key.
                if (!TextUtils.isEmpty(changedText.getTextType())) {
                    textStickersByType[actualTextSticker.getTextType()] = sticker
                }
            }
        } else {
            hideAllControls()
            showMainControls()
        }
        findViewById<StickerView>(R.id.sticker_view).setLocked(false)
        findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
        findViewById<StickerView>(R.id.sticker_view).invalidate()

        // The entry returns to undoStack whether or not a sticker was rebuilt.
        undoStack.add(redoStack.removeAt(redoStack.size - 1))
        updateUndoRedoButtons()
    }

    // Handle redo for drawable sticker changes
    private fun redoDrawableChange(nextState: EditedCardData) {
        // Same lookup as redoTextChange, by id in nextState.drawableData. A missing file or a
        // drawable that fails to load moves the entry back to undoStack without placing a sticker.
        val changedDrawable: DrawableStickerData? = nextState.changedDrawableSticker
        val actualDrawableSticker = nextState.drawableData.find { drawableSticker ->
            drawableSticker.getStickerId() == changedDrawable!!.getStickerId()
        }

        findViewById<StickerView>(R.id.sticker_view).removeStickerById(changedDrawable!!.getStickerId())

        if (actualDrawableSticker != null) {
            val drawable: Drawable? =  if (!actualDrawableSticker.isResource()) {
                val file = File(actualDrawableSticker.getPath())
                if (file.exists()) {
                    UriUtils.getDrawableFromPath(actualDrawableSticker.getPath())
                } else {
                    undoStack.add(redoStack.removeAt(redoStack.size - 1))
                    updateUndoRedoButtons()
                    return
                }
            } else {
                getDrawableByName(this, actualDrawableSticker.getPath())
            }

            if (drawable == null) {
                undoStack.add(redoStack.removeAt(redoStack.size - 1))
                updateUndoRedoButtons()
                return
            }
            val sticker = createDrawableSticker(drawable, actualDrawableSticker, null)
            if (sticker != null) {
                sticker.setStickerId(actualDrawableSticker.getStickerId())
                findViewById<StickerView>(R.id.sticker_view).placeDrawableSticker(
                        sticker,
                        actualDrawableSticker.getPositionX(),
                        actualDrawableSticker.getPositionY(),
                        nextState.cardWidth,
                        nextState.cardHeight,
                        actualDrawableSticker.getWidth(),
                        actualDrawableSticker.getHeight(),
                        actualDrawableSticker.getRotation()
                )

                val matrix = Matrix()
                matrix.setValues(actualDrawableSticker.getMatrixValues())
                sticker.setMatrix(matrix)
            }
            findViewById<StickerView>(R.id.sticker_view).setLocked(false)
            findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
            findViewById<StickerView>(R.id.sticker_view).invalidate()
        } else {
            // Reached when the state has no drawable with this id, which is the case for an undone
            // deletion-style entry. The view is left without it and the main controls are shown.
            findViewById<StickerView>(R.id.sticker_view).removeStickerById(changedDrawable.getStickerId())

            hideAllControls()
            showMainControls()
        }

        undoStack.add(redoStack.removeAt(redoStack.size - 1))
        updateUndoRedoButtons()
    }

    // Handle redo for background changes
    private fun redoBackgroundChange(nextState: EditedCardData) {
        // Applies the background that was chosen in this entry, using the same three type strings
        // as undoBackgroundChange. A blank value or type returns early and leaves the entry on
        // redoStack.
        val newResource = nextState.cardBackground
        val newType = nextState.cardBackgroundType

        if (StringUtil.isBlank(newResource) || StringUtil.isBlank(newType)
        ) return

        when (newType) {
            "imageFilePath" -> {
                findViewById<StickerView>(R.id.sticker_view).background = UriUtils.getDrawableFromPath(newResource)
            }
            "color" -> {
                findViewById<StickerView>(R.id.sticker_view).background = ColorDrawable(Color.parseColor(newResource))
            }
            "resource" -> {
                findViewById<StickerView>(R.id.sticker_view).background =
                        getDrawableByName(this, newResource)
            }
        }
        undoStack.add(redoStack.removeAt(redoStack.size - 1))
        updateUndoRedoButtons()
    }

    // Refresh the selected sticker state by recording its change
    private fun refreshSelectedSticker() {
        // Called when a slider or button gesture ends, so a drag across many progress steps
        // records one undo entry instead of one per step.
        if (findViewById<StickerView>(R.id.sticker_view).currentSticker != null) {
            recordStickerChange(findViewById<StickerView>(R.id.sticker_view).currentSticker!!, false)
        }
    }

    // Add a new drawable sticker from assets
    private fun addDrawableSticker(drawable: String) {
        // An unknown asset name returns without adding anything. The sticker is built from the
        // drawable's intrinsic size and marked as a resource, so undo and redo reload it by name.
        val stickerDrawable = getDrawableByName(this, drawable) ?: return
        val sticker = CustomDrawableSticker(stickerDrawable, drawable, true,
                stickerDrawable.intrinsicWidth, stickerDrawable.intrinsicHeight)

        // The id is set before addSticker. Undo, redo and the change records all find stickers by
        // this id.
        sticker.setStickerId(findViewById<StickerView>(R.id.sticker_view).lastGeneratedStickerId - 1)

        findViewById<StickerView>(R.id.sticker_view).addSticker(sticker, 1)
        // The add is recorded only if the view made the new sticker current and it has the
        // expected type. Otherwise no undo entry is pushed.
        if (findViewById<StickerView>(R.id.sticker_view).currentSticker is CustomDrawableSticker) {
            recordStickerChange(findViewById<StickerView>(R.id.sticker_view).currentSticker!!, true)
        }
    }

    // Add a new text sticker
    private fun addTextSticker(text: String) {
        // A new text sticker starts italic at the mediumSize dimension, and resizeText(false) is
        // applied before it is added.
        val sticker = TextSticker(applicationContext).setText(text).setTextSize(this,
                resources.getDimension(R.dimen.mediumSize)).setItalic(true).resizeText(false)
        sticker.setStickerId(findViewById<StickerView>(R.id.sticker_view).lastGeneratedStickerId - 1)

        findViewById<StickerView>(R.id.sticker_view).addSticker(sticker, 1)
        if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
            recordStickerChange(findViewById<StickerView>(R.id.sticker_view).currentSticker!!, true)
        }
    }

    // Record changes to stickers in the undo stack
    private fun recordStickerChange(sticker: Sticker, isAdded: Boolean) {
        // Any recorded change drops redo history first. The top of undoStack is the base for the
        // new clone. Stickers that are neither TextSticker nor CustomDrawableSticker push no
        // entry.
        clearRedoStack()
        val lastState = undoStack[undoStack.size - 1]
        when (sticker) {
            is TextSticker -> {
                applyTextStickerChange(sticker, lastState, isAdded)
            }
            is CustomDrawableSticker -> {
                applyDrawableStickerChange(sticker, lastState, isAdded)
            }
        }

        updateUndoRedoButtons()
    }

    // Apply changes when a text sticker is added or modified
    private fun applyTextStickerChange(sticker: TextSticker, lastState: EditedCardData, isAdded: Boolean) {
        // For an add, the clone's textData gains the full data read from the view, and
        // changedTextSticker holds only the id, which undo treats as "remove". For an edit, the
        // data with the matching id is cloned, overwritten from the live sticker and put back at
        // the same index, and the untouched old item becomes changedTextSticker. Example: an edit
        // from "A" to "B" gives textData holding "B" and changedTextSticker holding "A". Undo
        // rebuilds "A", and redo finds "B" by id.
        val textData = lastState.textData

        if (isAdded) {
            // Adding a new text sticker
            val textSticker = findViewById<StickerView>(R.id.sticker_view).toTextStickerData(sticker)
            val newState = lastState.cloneCustom()
            newState.textData.add(textSticker)
            val changedSticker = TextStickerData()
            changedSticker.setStickerId(textSticker.getStickerId())
            newState.changedTextSticker = changedSticker

            undoStack.add(newState)
            updateUndoRedoButtons()
        } else {
            for (textDataItem in textData) {
                if (textDataItem.getStickerId() == sticker.getStickerId()) {
                    var newSticker: TextStickerData? = null
                    try {
                        // If cloning fails, the method returns at the null check below without
                        // pushing an entry.
                        newSticker = textDataItem.clone()
                    } catch (e: CloneNotSupportedException) {
                        e.printStackTrace()
                    }

                    val changedTextSticker = findViewById<StickerView>(R.id.sticker_view).toTextStickerData(sticker)
                    if (newSticker == null) return

                    // Update sticker properties
                    newSticker.setFontName(changedTextSticker.getFontName())
                    newSticker.setText(changedTextSticker.getText())
                    newSticker.setPositionX(changedTextSticker.getPositionX())
                    newSticker.setPositionY(changedTextSticker.getPositionY())
                    newSticker.setTextColor(changedTextSticker.getTextColor())
                    newSticker.setRotation(changedTextSticker.getRotation())
                    newSticker.setTextSize(changedTextSticker.getTextSize())
                    newSticker.setMatrixValues(changedTextSticker.getMatrixValues())
                    newSticker.setAlignment(changedTextSticker.getAlignment())
                    newSticker.setWidth(changedTextSticker.getWidth())
                    newSticker.setHeight(changedTextSticker.getHeight())
                    newSticker.setShadowRadius(changedTextSticker.getShadowRadius())
                    newSticker.setShadowDx(changedTextSticker.getShadowDx())
                    newSticker.setShadowDy(changedTextSticker.getShadowDy())
                    newSticker.setAlpha(changedTextSticker.getAlpha())
                    newSticker.setShadowColor(changedTextSticker.getShadowColor())
                    newSticker.setLineSpacing(changedTextSticker.getLineSpacing())
                    newSticker.setLetterSpacing(changedTextSticker.getLetterSpacing())
                    newSticker.setScale(changedTextSticker.getScale())
                    newSticker.setTypefacePath(changedTextSticker.getTypefacePath())
                    // Matrix.getValues writes the live sticker's nine matrix values into
                    // newSticker's array, after the values copied from the view data.
                    sticker.matrix.getValues(newSticker.matrixValues)

                    val newState = lastState.cloneCustom()
                    newState.changedTextSticker = textDataItem
                    // indexOf finds the position in the previous state's list, and the same index
                    // is then replaced in the clone's list.
                    newState.textData[textData.indexOf(textDataItem)] = newSticker
                    undoStack.add(newState)
                    updateUndoRedoButtons()
                    // Only the first data item with a matching id is recorded.
                    break
                }
            }
        }
    }

    // Apply changes when a drawable sticker is added or modified
    private fun applyDrawableStickerChange(sticker: Sticker, lastState: EditedCardData, isAdded: Boolean) {
        // Same add and edit scheme as applyTextStickerChange, for drawable data. The edit loop has
        // no break, so each item whose id matches pushes its own entry.
        val drawableData = lastState.drawableData

        if (isAdded) {
            // Adding a new drawable sticker
            val drawableSticker = findViewById<StickerView>(R.id.sticker_view).toDrawableStickerData(sticker)
            val newState = lastState.cloneCustom()
            newState.drawableData.add(drawableSticker)
            val changedSticker = DrawableStickerData()
            changedSticker.setStickerId(drawableSticker.getStickerId())
            newState.changedDrawableSticker = changedSticker

            undoStack.add(newState)
            updateUndoRedoButtons()
        } else {
            for (drawableDataItem in drawableData) {
                if (drawableDataItem.getStickerId() == sticker.getStickerId()) {
                    var newSticker: DrawableStickerData? = null
                    try {
                        newSticker = drawableDataItem.clone()
                    } catch (e: CloneNotSupportedException) {
                        e.printStackTrace()
                    }

                    if (newSticker == null) return
                    val changedDrawableSticker = findViewById<StickerView>(R.id.sticker_view).toDrawableStickerData(sticker)

                    // Update sticker properties
                    newSticker.setPositionX(changedDrawableSticker.getPositionX())
                    newSticker.setPositionY(changedDrawableSticker.getPositionY())
                    newSticker.setRotation(changedDrawableSticker.getRotation())
                    newSticker.setColorCode(changedDrawableSticker.getColorCode())
                    newSticker.setMatrixValues(changedDrawableSticker.getMatrixValues())
                    newSticker.setResource(changedDrawableSticker.isResource())
                    newSticker.setPath(changedDrawableSticker.getPath())
                    newSticker.setWidth(changedDrawableSticker.getWidth())
                    newSticker.setHeight(changedDrawableSticker.getHeight())
                    newSticker.setAlpha(changedDrawableSticker.getAlpha())
                    newSticker.setScale(changedDrawableSticker.getScale())
                    sticker.matrix.getValues(newSticker.matrixValues)

                    val newState = lastState.cloneCustom()
                    newState.changedDrawableSticker = drawableDataItem
                    newState.drawableData[drawableData.indexOf(drawableDataItem)] = newSticker
                    undoStack.add(newState)
                }
            }
            updateUndoRedoButtons()
        }
    }

    // Clear the redo stack
    private fun clearRedoStack() {
        if (redoStack.size > 0) {
            redoStack.clear()
        }
    }

    /**
     * Draws the card to a new image file, tells the media scanner about it, and inserts a
     * CardsTable row whose fields come from the text stickers of the top undo entry. It returns
     * false only when the image file cannot be created, and then nothing is inserted.
     */
    private suspend fun saveCardToDatabase(): Boolean {
        if (undoStack.isEmpty()) {
            finish()
        }

        var isSaved: Boolean = false

        val cardImage = createCardImageFile(getMediaDirectory())

        if (cardImage != null) {
            // Runs on IO: the sticker view is drawn on the main thread, which owns it.
            withContext(Dispatchers.Main) {
                findViewById<StickerView>(R.id.sticker_view).save(cardImage)
            }

            // Notify the media scanner about the new image
            notifyMediaScanner(this@EditCardScreen, cardImage)

            val db : BusinessCardScannerDatabase = BusinessCardScannerDatabase.getInstance(this@EditCardScreen)
            val businessCardDao: BusinessCardDao = db.businessCardDao()

            // The fields come from the snapshot history, not from the live view, so any change
            // that was not recorded is not saved in the text columns.
            val currentState: EditedCardData = undoStack[undoStack.size - 1]

            val card = CardsTable()
            card.type = 1
            card.createdDate = System.currentTimeMillis()
            card.updatedDate = System.currentTimeMillis()
            card.frontImagePath = cardImage.absolutePath

            // Each text type is compared with string resources. Every other type, including an
            // empty one, fills notes, and a later sticker overwrites an earlier one. Example: two
            // untyped stickers "A" then "B" leave notes = "B".
            for (textSticker: TextStickerData in (currentState.textData ?: emptyList())) {
                when (textSticker.getTextType()) {
                    getString(R.string.type_company) -> {
                        card.companyName = textSticker.getText()
                    }
                    getString(R.string.type_full_name) -> {
                        card.fullName = textSticker.getText()
                    }
                    getString(R.string.type_job_title) -> {
                        card.jobTitle = textSticker.getText()
                    }
                    getString(R.string.type_address) -> {
                        card.address = textSticker.getText()
                    }
                    getString(R.string.type_number) -> {
                        card.mobileNumber = textSticker.getText()
                    }
                    getString(R.string.type_email) -> {
                        card.emailId = textSticker.getText()
                    }
                    getString(R.string.type_website) -> {
                        card.website = textSticker.getText()
                    }
                    else -> {
                        card.notes = textSticker.getText()
                    }
                }
            }

            // The insert runs on the IO dispatcher the calling coroutine was launched on.
            businessCardDao.insertCardTable(card)
            isSaved = true
        }

        return isSaved
    }

    /**
     * The card is drawn into a new file in the external cache directory. shareImage receives the
     * file even when creation returned null, and a false result shows the sharing error.
     */
    private fun shareCard() {
        val file = createCardImageFile(getExternalCacheDirectory())
        if (file != null) {
            findViewById<StickerView>(R.id.sticker_view).save(file)
        }

        if (!shareImage(file)) {
            showMessage(getString(R.string.error_sharing_image), true)
        }
    }

    /**
     * Only text stickers have a shadow panel. The listener is detached before the progress is set
     * to the current radius, so the programmatic change does not fire applyShadow, and it is then
     * reattached.
     */
    private fun showShadowControls() {
        val sticker = findViewById<StickerView>(R.id.sticker_view).currentSticker
        if (sticker is TextSticker) {

            hideAllControls()
            findViewById<LinearLayout>(R.id.llShadowOptions).visibility = View.VISIBLE
            val seekBarShadow = findViewById<VerticalSeekBar>(R.id.seekBarShadow)
            seekBarShadow.setOnSeekBarChangeListener(null)
            seekBarShadow.progress = sticker.getShadowRadius().toInt()

            setupShadowListener()
        }
    }

    /**
     * The opacity slider is reset to 100 on each opening with the listener detached, so opening
     * the panel does not change the sticker's alpha.
     */
    private fun showOpacityControls() {
        val sticker = findViewById<StickerView>(R.id.sticker_view).currentSticker
        if (sticker != null) {

            hideAllControls()
            findViewById<LinearLayout>(R.id.llOpacityOptions).visibility = View.VISIBLE
            val seekBarOpacity = findViewById<VerticalSeekBar>(R.id.seekBarOpacity)
            seekBarOpacity.setOnSeekBarChangeListener(null)
            seekBarOpacity.progress = 100

            setupOpacityListener()
        }
    }

    /**
     * When the font list is null, for example because listing the assets failed, no adapter is set
     * and the font panel stays empty. A tap passes the font name at that position to applyFont.
     */
    private fun setupFontList(fontList: Array<String>?) {
        findViewById<CustomRecyclerView>(R.id.rvFonts).setHasFixedSize(false)

        fontList?.let {
            val fontAdapter = FontAdapter(
                    this,
                    assets,
                    fontList
            ) { position: Int ->
                applyFont(fontList[position])
            }
            findViewById<CustomRecyclerView>(R.id.rvFonts).adapter = fontAdapter
            fontAdapter.setFontNames(fontList)
        }
    }

    /**
     * The undo and reset buttons need more than one entry because the bottom entry is the card as
     * loaded, which has no change to reverse.
     */
    private fun updateUndoRedoButtons() {
        findViewById<AppCompatImageView>(R.id.ivUndo).isEnabled = undoStack.size > 1
        findViewById<AppCompatImageView>(R.id.ivRedo).isEnabled = redoStack.isNotEmpty()
        findViewById<AppCompatImageView>(R.id.ivReset).isEnabled = undoStack.size > 1
    }

    /**
     * The lock icon is shown only while a sticker is selected, and it mirrors that sticker's
     * locked flag.
     */
    private fun updateLockIcon() {
        val currentSticker = findViewById<StickerView>(R.id.sticker_view).currentSticker

        if (currentSticker != null) {
            findViewById<AppCompatImageView>(R.id.ivLock).visibility = View.VISIBLE
            if (currentSticker.isLocked()) {
                findViewById<AppCompatImageView>(R.id.ivLock).setImageResource(R.drawable.ic_lock)
            } else {
                findViewById<AppCompatImageView>(R.id.ivLock).setImageResource(R.drawable.ic_unlock)
            }
        } else {
            findViewById<AppCompatImageView>(R.id.ivLock).visibility = View.GONE
        }

    }

    private fun setupRotationListener() {
        // Progress is halved and truncated, then mapped so the middle position means no rotation.
        // Progress 360 gives 180, and the first branch gives 0. Progress 500 gives 250, which
        // becomes 70. Progress 200 gives 100, which becomes -80. Progress 720 gives 360, which
        // becomes 180.
        findViewById<VerticalSeekBar>(R.id.seekBarRotation).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                var angle: Float = truncate(seekBar.progress / 2.toFloat())
                angle = if (angle in 180.0..360.0) { // Rotating left
                    abs((180 - angle).toDouble()).toFloat()
                } else if (angle in 0.0..180.0) {
                    (0 - (180 - angle))
                } else if (angle <= 0) {
                    -180f
                } else {
                    180f
                }
                // The rotation is applied live on each step. The undo entry is recorded once, on
                // release.
                findViewById<StickerView>(R.id.sticker_view).setCurrentStickerRotation(angle)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshSelectedSticker()
            }
        })
    }

    private fun setupShadowListener() {
        findViewById<VerticalSeekBar>(R.id.seekBarShadow).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The shadow radius equals the raw progress value, and the shadow color is always
            // black.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                applyShadow(seekBar.progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshSelectedSticker()
            }
        })
    }

    private fun setupZoomListener() {
        findViewById<VerticalSeekBar>(R.id.seekBarZoom).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only progress 1 to 29 is acted on. Each step compares the new value with the
                // shared EditorSettings.zoomLevel and zooms the sticker one step in or out.
                // Example: stored 15 and new 17 give one zoom-in call, whatever the size of the
                // jump. The reset to 15 in showZoomControls happens with the listener detached, so
                // it does not update the stored level.
                if (progress in 1..29) {
                    AppLogger.debug(
                            "MainEditCard",
                            "Zoom value $progress"
                    )
                    val previousZoom: Float = EditorSettings.zoomLevel
                    val currentZoom = progress.toFloat()
                    EditorSettings.zoomLevel = currentZoom
                    val isZooming: Boolean = currentZoom > previousZoom
                    findViewById<StickerView>(R.id.sticker_view).zoomCurrentSticker(isZooming)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshSelectedSticker()
            }
        })
    }


    /**
     * This icon is the only control icon set on the view. It carries the library's ZoomIconEvent
     * and is sized by the module's icon-radius dimension.
     */
    private fun setupRotateIcon() {
        val rotateIcon: StickerIcon = StickerIcon(
                ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp), 3,
                "sticker_ic_scale_white_18dp")
        rotateIcon.setIconEvent(com.xiaopo.flying.sticker.ZoomIconEvent())
        rotateIcon.setIconRadius(resources.getDimension(com.module.R.dimen.dimen_icon_radius))

        findViewById<StickerView>(R.id.sticker_view).setIcons(listOf(rotateIcon))
        findViewById<StickerView>(R.id.sticker_view).setLocked(false)
        findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
    }

    /**
     * onClick passes 1 for left, 2 for center and 3 for right. Non-text selections are ignored.
     * The change is recorded as an edit so it can be undone.
     */
    private fun setTextAlignment(alignment: Int) {
        val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
        if (sticker is TextSticker) {
            sticker.setAlignment(alignment)
            sticker.resizeText(false)
            findViewById<StickerView>(R.id.sticker_view).postInvalidate()
            refreshSelectedSticker()
        }
    }

    /**
     * This method pushes no undo entry itself. The panel then steps back one level through
     * goBackToPreviousPanel.
     */
    private fun deleteSelectedSticker() {
        findViewById<StickerView>(R.id.sticker_view).removeCurrentSticker()
        goBackToPreviousPanel()
    }

    /**
     * The font file is read from assets/fonts/<name>. The name is stored in EditorSettings even
     * when no text sticker is selected, but the sticker change is recorded only for a selected
     * text sticker.
     */
    private fun applyFont(fontName: String) {
        val typeface: Typeface = Typeface.createFromAsset(assets, "fonts" + File.separator + fontName)
        EditorSettings.fontName = fontName
        try {
            val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
            if (sticker != null && sticker is TextSticker) {
                sticker.setTypeface(typeface, fontName)
                sticker.relayout()
                findViewById<StickerView>(R.id.sticker_view).postInvalidate()
                recordStickerChange(sticker, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupOpacityListener() {
        findViewById<VerticalSeekBar>(R.id.seekBarOpacity).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                applyOpacity(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                refreshSelectedSticker()
            }
        })
    }

    private fun setupColorPickerListener() {
        // onColorChanged gives a live preview without recording anything. onColorPicked applies
        // the same change and records it. The hex string drops alpha: 0xFF3366CC masked with
        // 0xFFFFFF gives "#3366CC". Background previews use the full color int.
        findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).setOnColorChangeListener(object : VerticalSlideColorPicker.OnColorChangeListener {
            override fun onColorChanged(colorInt: Int) {
                if (isColorChangeEnabled()) {
                    setColorChangeEnabled(false)
                    return
                }
                val colorHex = String.format("#%06X", 0xFFFFFF and colorInt)
                if (textColorMode) {
                    // Get the currently selected sticker in the StickerView
                    val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
                    if (sticker != null && sticker is TextSticker) {
                        sticker.setTextColor(colorHex, Color.BLACK)
                        findViewById<StickerView>(R.id.sticker_view).invalidate()
                    }
                } else if (drawableColorMode) {
                    // Get the currently selected sticker in the StickerView
                    val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
                    if (sticker != null && sticker is CustomDrawableSticker) {
                        val drawableSticker: CustomDrawableSticker = sticker
                        // The drawable is tinted with the full color int, while the stored color
                        // code is the six-digit hex.
                        drawableSticker.drawable.tintDrawable(colorInt)
                        drawableSticker.setColorCode(colorHex)
                        findViewById<StickerView>(R.id.sticker_view).invalidate()
                    }
                } else  // Fallback for background change
                {
                    findViewById<StickerView>(R.id.sticker_view).background = ColorDrawable(colorInt)
                }
            }

            override fun onColorPicked(colorInt: Int) {
                val colorHex = String.format("#%06X", 0xFFFFFF and colorInt)
                if (textColorMode) {
                    // Get the currently selected sticker in the StickerView
                    val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
                    if (sticker != null && sticker is TextSticker) {
                        sticker.setTextColor(colorHex, Color.BLACK)
                        findViewById<StickerView>(R.id.sticker_view).invalidate()
                        recordStickerChange(sticker, false)
                    }
                } else if (drawableColorMode) {
                    // Get the currently selected sticker in the StickerView
                    val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
                    if (sticker != null && sticker is CustomDrawableSticker) {
                        val drawableSticker: CustomDrawableSticker = sticker
                        drawableSticker.drawable.tintDrawable(colorInt)
                        drawableSticker.setColorCode(colorHex)
                        findViewById<StickerView>(R.id.sticker_view).invalidate()
                        recordStickerChange(sticker, false)
                    }
                } else  // Fallback for background change
                {
                    // The background change is recorded as type "color" with the hex string, which
                    // undo and redo parse back with Color.parseColor.
                    findViewById<StickerView>(R.id.sticker_view).background = ColorDrawable(colorInt)

                    // Record background change
                    recordBackgroundChange(colorHex, "color")
                }
            }
        })
    }

    /**
     * Applies the shadow and re-lays out the selected text sticker. Other sticker types are
     * ignored.
     */
    fun applyShadow(shadowLevel: Float) {
        val sticker: Sticker? = findViewById<StickerView>(R.id.sticker_view).currentSticker
        if (sticker is TextSticker) {
            sticker.setShadow(shadowLevel, Color.BLACK)
            sticker.relayout()
            findViewById<StickerView>(R.id.sticker_view).postInvalidate()
        }
    }

    /**
     * Read and cleared by the color picker listener to skip its first onColorChanged callback.
     */
    fun isColorChangeEnabled(): Boolean {
        return this.colorChangeEnabled
    }

    fun setColorChangeEnabled(enabled: Boolean) {
        this.colorChangeEnabled = enabled
    }

    // Apply the selected opacity value to the currently selected sticker
    fun applyOpacity(opacityLevel: Float) {
        if ((findViewById<StickerView>(R.id.sticker_view).currentSticker != null)
                && (opacityLevel > 5) && (opacityLevel < 255)) {
            // Only values from 6 to 254 are applied. The last accepted value is also stored in
            // EditorSettings.opacity.
            EditorSettings.opacity = opacityLevel
            findViewById<StickerView>(R.id.sticker_view).currentSticker?.let {
                it.setAlpha(opacityLevel.toInt())
                findViewById<StickerView>(R.id.sticker_view).postInvalidate()
            }
        }
    }

    /**
     * With the permission missing, an explanation dialog comes first. If
     * PermissionUtils.shouldShowRationale is true, confirming repeats the system request.
     * Otherwise confirming opens the app settings screen under the same request code, and the
     * return is handled by onActivityResult. Declining shows the denial message.
     */
    private fun requestCameraPermissionWithRationale() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions)) {
            // Permission is granted, start the camera activity
            startCameraActivity()
        } else {
            PermissionUtils.showPermissionDialog(this,
                    getString(R.string.camera_permission_description_for_card_background),
                    "", {
                if (PermissionUtils.shouldShowRationale(this, cameraPermissions)) {
                    PermissionUtils.requestPermissions(this, cameraPermissions,
                            cameraPermissionRequestCode)
                } else {
                    openAppSettings(cameraPermissionRequestCode)
                }
            }, {
                showMessage(getString(R.string.camera_permission_denied_text), true)
            })
        }
    }

    /**
     * Used after returning from the settings screen. It either starts the camera or shows the
     * denial message, without asking again.
     */
    private fun openCameraIfPermitted() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions)) {
            // Permission is granted, start the camera activity
            startCameraActivity()
        } else {
            showMessage(getString(R.string.camera_permission_denied_text), true)
        }
    }

    // Start the camera activity to take a new image
    private fun startCameraActivity() {
        // The "from" extra carries this class's simple name. The result returns under
        // cameraRequestCode to onCameraResult.
        val cameraIntent = Intent(this, CameraActivity::class.java)
        cameraIntent.putExtra("from", EditCardScreen::class.java.simpleName)
        startActivityForResult(cameraIntent, cameraRequestCode)
    }

    /**
     * Same dialog flow as requestCameraPermissionWithRationale, using the read-storage permission
     * and the gallery request code.
     */
    private fun requestGalleryPermission() {
        if (PermissionUtils.hasPermissions(this, galleryPermissions)) {
            // Permission is granted, open the gallery
            openGalleryIntent()
        } else {
            PermissionUtils.showPermissionDialog(this,
                    getString(R.string.read_storage_permission_desc),
                    "", {
                        if (PermissionUtils.shouldShowRationale(this, galleryPermissions)) {
                            PermissionUtils.requestPermissions(this, galleryPermissions,
                                    galleryPermissionRequestCode)
                        } else {
                            openAppSettings(galleryPermissionRequestCode)
                        }
                    }, {
                showMessage(getString(R.string.gallery_permission_denied_text), true)
            })
        }
    }

    private fun openGalleryIfPermitted() {
        if (PermissionUtils.hasPermissions(this, galleryPermissions)) {
            // Permission is granted, open the gallery
            openGalleryIntent()
        } else {
            showMessage(getString(R.string.gallery_permission_denied_text), true)
        }
    }

    // Launch the gallery intent for image selection
    private fun openGalleryIntent() {
        // Create an intent to select an image from the gallery
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_PICK

        // Start the gallery activity and wait for the result
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select)),
                pickImageRequestCode)
    }

    private fun showRotationControls() {
        val sticker = findViewById<StickerView>(R.id.sticker_view).currentSticker
        if (sticker != null) {

            hideAllControls()
            findViewById<LinearLayout>(R.id.llRotationOptions).visibility = View.VISIBLE
            val seekBarRotation = findViewById<VerticalSeekBar>(R.id.seekBarRotation)
            seekBarRotation.setOnSeekBarChangeListener(null)
            seekBarRotation.progress = 360

            setupRotationListener()
        }
    }

    private fun showZoomControls() {
        if (findViewById<StickerView>(R.id.sticker_view)!!.currentSticker != null) {

            hideAllControls()
            findViewById<LinearLayout>(R.id.llZoomOptions).visibility = View.VISIBLE
            val seekBarZoom = findViewById<VerticalSeekBar>(R.id.seekBarZoom)
            seekBarZoom.setOnSeekBarChangeListener(null)
            seekBarZoom.progress = 15

            setupZoomListener()
        }
    }

    /**
     * The first gallery attempt asks through the system prompt directly. If that prompt is
     * refused, onRequestPermissionsResult switches to the dialog flow.
     */
    private fun requestGalleryForBackground() {
        pendingPermissionFlag = false
        openGalleryWithPermission()
    }

    private fun openGalleryWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and above, no permission needed
            openGalleryIntent()
        } else {
            // Below Android 13, check and request permission if needed
            if (PermissionUtils.hasPermissions(this, galleryPermissions)) {
                openGalleryIntent()
            } else {
                // No dialog is shown here. The result arrives in onRequestPermissionsResult under
                // galleryPermissionRequestCode.
                PermissionUtils.requestPermissions(this, galleryPermissions,
                        galleryPermissionRequestCode)
            }
        }
    }

    /**
     * Camera counterpart of requestGalleryForBackground, with no Android version check.
     */
    private fun requestCameraForBackground() {
        pendingPermissionFlag = false
        openCameraWithPermission()
    }

    private fun openCameraWithPermission() {
        // Check if the camera permission is granted
        if (PermissionUtils.hasPermissions(this, cameraPermissions)) {
            // Permission is granted, open the camera
            startCameraActivity()
        } else {
            // Request permission if not granted
            PermissionUtils.requestPermissions(this, cameraPermissions, cameraPermissionRequestCode)
        }
    }

    /**
     * Each adjustment button gets its own IconTouchListener instance. All of them share the
     * dispatch by view id in that class.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupStickerButtonTouch() {
        findViewById<AppCompatImageButton>(R.id.iBtnTop).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatImageButton>(R.id.iBtnLeft).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatImageButton>(R.id.iBtnRight).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatImageButton>(R.id.iBtnBottom).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatImageButton>(R.id.iBtnRotateLeft).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatImageButton>(R.id.iBtnRotateRight).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatTextView>(R.id.iBtnZoomIn).setOnTouchListener(IconTouchListener())
        findViewById<AppCompatTextView>(R.id.iBtnZoomOut).setOnTouchListener(IconTouchListener())
    }

    /**
     * After the lock is toggled, the icon is refreshed from the current sticker's new lock state.
     */
    private fun toggleStickerLock() {
        findViewById<StickerView>(R.id.sticker_view).toggleCurrentStickerLock()
        updateLockIcon()
    }

    private fun showTextStickerDialog(isNewSticker: Boolean, defaultText: String?) {
        // After the text is applied, edits return to the text or drawable panel depending on the
        // current sticker, and new stickers return to the main controls.
        showEditTextDialog(defaultText, object : TextChangeListener {
            override fun onTextChanged(text: String?) {

                // New text goes through addTextSticker, which records the add; edited text is
                // set on the current sticker and recorded as a change.
                TextInputCallback(isNewSticker, this@EditCardScreen).onTextChanged(text)

                hideAllControls()
                if (!isNewSticker) {
                    if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
                        findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
                    } else  {
                        findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
                    }
                } else {
                    showMainControls()
                }
            }
        })
    }

    // Show dialog to select a drawable sticker from assets
    private fun showDrawableStickerPicker() {
        // The clicked position indexes AssetNames().getStickerNames(). The drawable-color button
        // is made visible before the sticker is added.
        showBackgroundSelectorDialog(true,
                object : RecyclerClickListener {
                    override fun onItemClick(position: Int) {
                        findViewById<AppCompatTextView>(R.id.tvDrawableColor).visibility = View.VISIBLE
                        addDrawableSticker(AssetNames().getStickerNames()[position])
                    }
                })
    }

    // Show color picker for changing the background of the card
    private fun showBackgroundColorPicker() {
        // Clearing both mode flags sends picker changes to the background branch of the color
        // listener.
        textColorMode = false
        drawableColorMode = false
        hideAllControls()
        findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).visibility = View.VISIBLE
    }

    // Show predefined background resources from the app
    private fun showResourceBackgroundPicker() {
        // The clicked position indexes AssetNames().getBackgroundNames(). The name is recorded
        // with type "resource", so undo, redo and reload resolve it with getDrawableByName.
        showBackgroundSelector(
                object : RecyclerClickListener {
                    override fun onItemClick(position: Int) {
                        val resource: String = AssetNames().getBackgroundNames()[position]

                        findViewById<StickerView>(R.id.sticker_view).background =
                                getDrawableByName(this@EditCardScreen, resource)
                        recordBackgroundChange(resource, "resource")
                    }
                })
    }

    // Show all main control buttons for the card editor
    private fun showMainControls() {
        // Hides the back button, since the main controls have no parent panel.
        findViewById<LinearLayout>(R.id.llMainControls).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivBackOptions).visibility = View.GONE
    }

    // Show the text alignment panel for text stickers
    private fun showTextAlignmentPanel() {
        // Only a selected text sticker opens the alignment panel. Otherwise the current panel
        // stays.
        if (findViewById<StickerView>(R.id.sticker_view)!!.currentSticker is TextSticker) {

            hideAllControls()
            findViewById<LinearLayout>(R.id.llTextAlignOptions).visibility = View.VISIBLE
        }
    }

    /**
     * Callers show exactly one panel after this. The color picker is set INVISIBLE rather than
     * GONE, so it keeps its layout space. The back button is shown here, and showMainControls
     * hides it again.
     */
    private fun hideAllControls() {
        findViewById<LinearLayout>(R.id.llCardBackgroundControls).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llMainControls).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTextControls).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRotationOptions).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llShadowOptions).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llZoomOptions).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTextAlignOptions).visibility = View.GONE
        findViewById<CustomRecyclerView>(R.id.rvFonts).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llOpacityOptions).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.GONE
        findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).visibility = View.INVISIBLE
        findViewById<AppCompatImageView>(R.id.ivBackOptions).visibility = View.VISIBLE
    }

    /**
     * Only the text flag is set here. Because the listener tests the text flag first, text mode
     * wins over an earlier drawable mode.
     */
    private fun showTextColorPicker() {
        // Show the color picker for text color change
        textColorMode = true
        hideAllControls()
        findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).visibility = View.VISIBLE
    }

    /**
     * Clears the text flag so the color listener reaches the drawable branch.
     */
    private fun showDrawableColorPicker() {
        // Show the color picker for drawable color change
        drawableColorMode = true
        textColorMode = false
        hideAllControls()
        findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).visibility = View.VISIBLE
    }

    /**
     * The font list opens only for a selected text sticker.
     */
    private fun showFontPanel() {
        if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
            hideAllControls()
            findViewById<CustomRecyclerView>(R.id.rvFonts).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the background source panel from either the text or the drawable tool set.
     */
    private fun showBackgroundPanel() {
        hideAllControls()
        findViewById<LinearLayout>(R.id.llCardBackgroundControls).visibility = View.VISIBLE
    }

    /**
     * Panels are tested in a fixed order and only the first visible one is handled. Top-level
     * sticker panels clear the selection and return to the main controls. Sub-panels return to the
     * text or drawable controls based on the current sticker. The color picker returns by its mode
     * flags.
     */
    private fun goBackToPreviousPanel() {
        if (findViewById<LinearLayout>(R.id.llTextControls).visibility == View.VISIBLE) {
            hideAllControls()
            showMainControls()
            findViewById<StickerView>(R.id.sticker_view).clearSelection()
            findViewById<StickerView>(R.id.sticker_view).invalidate()
        } else if (findViewById<LinearLayout>(R.id.llDrawableControls).visibility == View.VISIBLE) {
            hideAllControls()
            showMainControls()
            findViewById<StickerView>(R.id.sticker_view).clearSelection()
            findViewById<StickerView>(R.id.sticker_view).invalidate()
        } else if (findViewById<LinearLayout>(R.id.llCardBackgroundControls).visibility == View.VISIBLE) {
            hideAllControls()
            // Check if the current sticker is a text sticker
            val currentSticker = findViewById<StickerView>(R.id.sticker_view).currentSticker
            if (currentSticker == null) {
                // Show main controls if no sticker is selected
                showMainControls()
            } else if (currentSticker is TextSticker) {
                // Show text control for text stickers
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else {
                // Show drawable control for drawable stickers
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            }
        } else if (findViewById<LinearLayout>(R.id.llRotationOptions).visibility == View.VISIBLE) {
            hideAllControls()
            // Check if the current sticker is a text sticker
            if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
                // Show text control for text stickers
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else {
                // Show drawable control for drawable stickers
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            }
        } else if (findViewById<LinearLayout>(R.id.llShadowOptions).visibility == View.VISIBLE) {
            hideAllControls()
            // Check if the current sticker is a text sticker
            if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
                // Show text control for text stickers
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else {
                // Show drawable control for drawable stickers
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            }
        } else if (findViewById<LinearLayout>(R.id.llZoomOptions).visibility == View.VISIBLE) {
            hideAllControls()
            // Check if the current sticker is a text sticker
            if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
                // Show text control for text stickers
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else {
                // Show drawable control for drawable stickers
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            }
        } else if (findViewById<LinearLayout>(R.id.llTextAlignOptions).visibility == View.VISIBLE) {
            hideAllControls()
            findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
        } else if (findViewById<CustomRecyclerView>(R.id.rvFonts).visibility == View.VISIBLE) {
            hideAllControls()
            findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
        } else if (findViewById<LinearLayout>(R.id.llOpacityOptions).visibility == View.VISIBLE) {
            hideAllControls()
            // Check if the current sticker is a text sticker
            if (findViewById<StickerView>(R.id.sticker_view).currentSticker is TextSticker) {
                // Show text control for text stickers
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else {
                // Show drawable control for drawable stickers
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            }
        } else if (findViewById<VerticalSlideColorPicker>(R.id.vscpColorPicker).visibility == View.VISIBLE) {
            hideAllControls()
            if (textColorMode) {
                // Show text control for text color mode
                findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            } else if (drawableColorMode) {
                // Show drawable control for drawable color mode
                findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
            } else {
                // Show main controls if no sticker is selected for color change
                showMainControls()
            }
        }
    }

    override fun getLayoutId(): Int? {
        // requestWindowFeature has to run before the content view is set, and this call comes just
        // before the layout id is handed back.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        return R.layout.activity_edit_card
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.debug("onCreate", "called")
        // Views and listeners are wired here, but the card itself loads later, from the layout
        // listener set in onResume.
        initViews()
    }

    /**
     * Grant results are not read. The request flow is run again, so a granted permission opens the
     * picker and a refusal leads to the explanation dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == galleryPermissionRequestCode) {
            requestGalleryPermission()
        } else if (requestCode == cameraPermissionRequestCode) {
            requestCameraPermissionWithRationale()
        }
    }

    /**
     * Returns no presenter to the base class.
     */
    override fun getPresenter(): CompletionCallback? {
        return null
    }

    // Initialize all views and set up click listeners and tools
    private fun initViews() {
        // Set click listeners for various UI components
        setClickListeners()

        // Configure the control icon shown on the selected sticker
        setupRotateIcon()

        // Prepare the color picker for selecting background, text or drawable colors
        setupColorPickerListener()

        // Set up touch listeners for sticker adjustment buttons
        setupStickerButtonTouch()

        // Load available font names and populate the font selection list
        setupFontList(loadFontNames())
    }

    // Set click listeners for the various UI components
    private fun setClickListeners() {
        // Every listed view routes to onClick on this activity.
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivReset).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivLock).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivShare).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivRedo).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivUndo).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivBackOptions).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAddTextSticker).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvBackground).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvBackgroundColor).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvDeleteText).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvFont).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvControls).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvZoom).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAddDrawableSticker).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvRotation).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvCamera).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvGallery).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvTextColor).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvAlignment).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvShadow).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvOpacity).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvLeftAlign).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvCenterAlign).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvRightAlign).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvSave).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvDrawableColor).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvDeleteDrawable).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvControlsDrawable).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvRotationDrawable).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvZoomDrawable).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvOpacityDrawable).setOnClickListener(this)
    }

    /**
     * Both stacks are written as Serializable ArrayLists, so every EditedCardData in them must
     * serialize for the state to be saved.
     */
    override fun onSaveInstanceState(outBoundState: Bundle) {
        super.onSaveInstanceState(outBoundState)
        AppLogger.debug("onSaveInstanceState", "called")
        outBoundState.putSerializable(undoListKey, undoStack)
        outBoundState.putSerializable(redoListKey, redoStack)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        AppLogger.debug("onRestoreInstanceState", "called")
        // This runs before onResume, so currentCardData is already set when the layout listener
        // calls loadEditedCard. The reload then uses the restored top state and, as not a first
        // load, does not push a second base entry. An empty restored undoStack closes the screen.
        undoStack = savedInstanceState.getSerializable(undoListKey) as ArrayList<EditedCardData>
        redoStack = savedInstanceState.getSerializable(redoListKey) as ArrayList<EditedCardData>
        if (undoStack.isEmpty()) {
            finish()
            return
        }

        currentCardData = undoStack[undoStack.size - 1]
    }

    /**
     * The listener removes itself before loading, so the card is built once, after the layout has
     * sizes to place stickers against.
     */
    override fun onResume() {
        super.onResume()
        if (!layoutListenerAdded) {
            layoutListenerAdded = true
            // Set up a listener to run loadEditedCard() once layout tree is ready
            val rootView = findViewById<ConstraintLayout>(R.id.cvCover)
            rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootView.viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    loadEditedCard()
                }
            })
        }

        // This runs the onNothingSelected() override below: it hides the lock icon and shows the
        // main controls.
        onNothingSelected()
    }

    // Load the card's saved state or current configuration
    private fun loadEditedCard() {

        // isFirstLoad is true only when the data comes from the intent. Only then is the data
        // pushed as the base undo entry.
        var isFirstLoad = false
        if (currentCardData == null) {
            // Get the card data passed to this screen
            currentCardData = intent.getParcelableExtra("editedCard")
            isFirstLoad = true
        }

        // All stickers are removed first, so a reset or reload does not stack a second copy of
        // each one.
        findViewById<StickerView>(R.id.sticker_view).removeAllStickers()

        // Without data from the intent or saved state there is nothing to edit, and the screen
        // closes.
        if (currentCardData == null) {
            finish()
            return
        }

        val cardBackground: String? = currentCardData!!.cardBackground
        val type: String? = currentCardData!!.cardBackgroundType
        // A null or unrecognized type leaves the current background unchanged.
        when (type) {
            "imageFilePath" -> {
                val stickerView = findViewById<StickerView>(R.id.sticker_view)
                if (stickerView != null) {
                    stickerView.background = UriUtils.getDrawableFromPath(cardBackground)
                }
            }
            "color" -> {
                findViewById<StickerView>(R.id.sticker_view).background =
                        ColorDrawable(Color.parseColor(cardBackground))
            }
            "resource" -> {
                findViewById<StickerView>(R.id.sticker_view).background =
                        getDrawableByName(this, cardBackground)
            }
        }

        // Initialize the list of text data from the edited card
        val cardTextData: MutableList<TextStickerData> = currentCardData!!.textData
        // Initialize the list of drawable data from the edited card
        val cardDrawableData: MutableList<DrawableStickerData> = currentCardData!!.drawableData
        // Initialize the width of the card from the edited card data
        val cardWidth: Int = currentCardData!!.cardWidth
        // Initialize the height of the card from the edited card data
        val cardHeight: Int = currentCardData!!.cardHeight

        // Iterate over the text data in the edited card to set up each text sticker
        for (i in cardTextData.indices) {
            // Retrieve the text data from the current index, representing a text sticker
            val textStickerData: TextStickerData = cardTextData[i]
            // Retrieve the text type from the widget text data
            val textType: String? = textStickerData.getTextType()

            // Create a text sticker with the widget text data
            val textSticker = createTextSticker(textStickerData, null)

            // Check if the text sticker was created successfully
            if (textSticker != null) {
                // Set the ID of the text sticker using the widget text data
                textSticker.setStickerId(textStickerData.getStickerId())

                // Stickers are placed from positions stored relative to the card size, with no
                // rotation. The resulting matrix is then written back into the data, so later
                // snapshots hold the placed transform.
                findViewById<StickerView>(R.id.sticker_view).placeTextSticker(
                        textSticker,
                        textStickerData.getPositionX(),
                        textStickerData.getPositionY(),
                        cardWidth,
                        cardHeight,
                        0f
                )
            }

            // Capture the sticker matrix and store it in the text data
            textSticker!!.matrix.getValues(textStickerData.matrixValues)

            // Set the sticker border and refresh the sticker view by updating the overlay
            findViewById<StickerView>(R.id.sticker_view).setLocked(false)
            findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
            findViewById<StickerView>(R.id.sticker_view).invalidate()

            // If the text type is not empty, store the text sticker in the textStickersByType map
            if (!TextUtils.isEmpty(textType)) {
                // Typed text stickers are remembered so drawables with the same key can be linked
                // to them in the loop below.
                textStickersByType[textType!!] = textSticker
            }
        }

        // Iterate over the drawable data in the edited card to set up each drawable sticker
        var i = 0
        // A while loop with a manual index lets items be removed during the pass. removeAt and
        // continue skip the increment, so the next item, shifted into the same index, is
        // processed. Example: for [a, b, c] with b's file missing, b is removed, i stays 1, and c
        // is handled next.
        while (i < cardDrawableData.size) {
            // Retrieve the drawable data from the current index
            val widgetDrawable = cardDrawableData[i]

            // A logo entry is loaded from the app resources
            val drawableKey = widgetDrawable.getKey()
            // A key equal to the logo string, compared ignoring case, marks the entry as a
            // resource, so its path is resolved by name instead of as a file.
            if (!TextUtils.isEmpty(drawableKey) && drawableKey.equals(
                            getString(R.string.txt_logo), true
                    )
            ) {
                widgetDrawable.setResource(true)
                widgetDrawable.setPath(widgetDrawable.getPath())
            }

            // Retrieve the associated text sticker based on the drawable key, if available
            val textType = widgetDrawable.getKey()
            // A drawable whose key matches a loaded text type is created linked to that text
            // sticker. Otherwise the link is null.
            val textSticker: Sticker? = textStickersByType[textType]

            // Load the drawable either from a file or from the app resources
            val stickerDrawable: Drawable? = if (!widgetDrawable.isResource()) {
                val file = File(widgetDrawable.getPath())
                if (file.exists()) {
                    UriUtils.getDrawableFromPath(widgetDrawable.getPath())
                } else {
                    // A missing file or an unloadable drawable is removed from currentCardData's
                    // own list, so the base snapshot no longer contains it.
                    cardDrawableData.removeAt(i)
                    continue
                }
            } else {
                getDrawableByName(this, widgetDrawable.getPath())
            }

            // If the drawable could not be loaded, drop it from the card data
            if (stickerDrawable == null) {
                cardDrawableData.removeAt(i)
                continue
            } else {
                var drawableSticker: Sticker? = createDrawableSticker(stickerDrawable, widgetDrawable, textSticker)

                if (drawableSticker != null) {
                    drawableSticker.setStickerId(widgetDrawable.getStickerId())
                    findViewById<StickerView>(R.id.sticker_view).placeDrawableSticker(
                            drawableSticker,
                            widgetDrawable.getPositionX(),
                            widgetDrawable.getPositionY(),
                            cardWidth,
                            cardHeight,
                            widgetDrawable.getWidth(),
                            widgetDrawable.getHeight(),
                            0f
                    )

                    // The placed drawable's matrix is written back into its data, the same as for
                    // text stickers.
                    drawableSticker.matrix.getValues(widgetDrawable.matrixValues)
                }

                // Apply final styling to the sticker and refresh the sticker view
                findViewById<StickerView>(R.id.sticker_view).clearSelection()
                findViewById<StickerView>(R.id.sticker_view).setLocked(false)
                findViewById<StickerView>(R.id.sticker_view).setShowBorder(true)
                findViewById<StickerView>(R.id.sticker_view).invalidate()

                // The panels are reset after each placed drawable, so the load ends with the main
                // controls showing.
                hideAllControls()
                showMainControls()
            }

            // Increment the index to process the next drawable sticker
            i++
        }

        // After loading the card, prepare the StickerView for further interactions
        findViewById<StickerView>(R.id.sticker_view).setOnStickerOperationListener(this)
        // Keep the initial card state as the first entry of the undo stack
        if (isFirstLoad) {
            // The base entry is the loaded data object itself, not a clone. Later entries are
            // clones made from it.
            undoStack.add(currentCardData!!)
        }
        updateUndoRedoButtons()
    }

    // Load available fonts from the assets folder
    private fun loadFontNames(): Array<String>? {
        // Returns the file names under assets/fonts. On IOException the previous value is
        // returned, which is null on the first call.
        try {
            fontNames = assets.list("fonts")
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fontNames
    }

    companion object {
        /**
         * The picture is held weakly, so it can be collected before onCameraResult reads it. In
         * that case the camera result is ignored.
         */
        private var pictureReference: WeakReference<PictureResult>? = null

        fun rememberPictureResult(result: PictureResult?) {
            // A null result clears the reference instead of wrapping null.
            pictureReference = if (result != null) WeakReference(result) else null
        }

        /**
         * Gives code outside the class access to the private add and record methods, given the
         * screen instance.
         */
        fun addTextStickerFor(screen: EditCardScreen, text: String) = screen.addTextSticker(text)

        fun recordStickerChangeFor(screen: EditCardScreen, sticker: Sticker, isAdded: Boolean) =
                screen.recordStickerChange(sticker, isAdded)
    }

    override fun onClick(view: View?) {

        when (view?.id) {

            R.id.ivShare -> {
                shareCard()
            }

            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.ivReset -> {
                // After confirmation both stacks are emptied and currentCardData is set to null.
                // loadEditedCard then reads the intent extra again, so the card goes back to its
                // original state with a fresh base entry.
                showResetAlertDialog {
                    undoStack.clear()
                    redoStack.clear()
                    currentCardData = null
                    // Reset sticker positions, update UI accordingly
                    loadEditedCard()
                    updateUndoRedoButtons()
                    findViewById<AppCompatImageView>(R.id.ivReset).isEnabled = false
                }
            }

            R.id.ivUndo -> {
                undo()
            }

            R.id.ivRedo -> {
                redo()
            }

            R.id.ivLock -> {
                toggleStickerLock()
            }

            R.id.ivBackOptions -> {
                goBackToPreviousPanel()
            }

            R.id.tvAddTextSticker -> {
                showTextStickerDialog(true, null)
            }

            R.id.tvAddDrawableSticker -> {
                showDrawableStickerPicker()
            }

            R.id.tvBackground -> {
                showResourceBackgroundPicker()
            }

            R.id.tvControls -> {
                showBackgroundPanel()
            }

            R.id.tvBackgroundColor -> {
                showBackgroundColorPicker()
            }

            R.id.tvDeleteText -> {
                deleteSelectedSticker()
            }

            R.id.tvZoom -> {
                showZoomControls()
            }

            R.id.tvShadow -> {
                showShadowControls()
            }

            R.id.tvRotation -> {
                showRotationControls()
            }

            R.id.tvFont -> {
                showFontPanel()
            }

            R.id.tvOpacity -> {
                showOpacityControls()
            }

            R.id.tvAlignment -> {
                showTextAlignmentPanel()
            }

            R.id.tvCamera -> {
                // Background camera and gallery requests start with the direct permission prompt,
                // not the explanation dialog.
                requestCameraForBackground()
            }

            R.id.tvGallery -> {
                requestGalleryForBackground()
            }

            R.id.tvTextColor -> {
                showTextColorPicker()
            }

            R.id.tvLeftAlign -> {
                // These values are the alignment codes that setTextAlignment passes to
                // TextSticker.setAlignment.
                setTextAlignment(1)
            }

            R.id.tvRightAlign -> {
                setTextAlignment(3)
            }

            R.id.tvCenterAlign -> {
                setTextAlignment(2)
            }

            R.id.tvRotationDrawable -> {
                showRotationControls()
            }

            R.id.tvZoomDrawable -> {
                showZoomControls()
            }

            R.id.tvDrawableColor -> {
                showDrawableColorPicker()
            }

            R.id.tvControlsDrawable -> {
                showBackgroundPanel()
            }

            R.id.tvOpacityDrawable -> {
                showOpacityControls()
            }

            R.id.tvDeleteDrawable -> {
                deleteSelectedSticker()
            }

            // Save Card
            R.id.tvSave -> {
                saveCard()
            }
        }
    }

    /**
     * One instance per adjustment button. The view's move, zoom or rotate action runs on every
     * touch event the button receives, meaning the down, any move events and the up. The change is
     * recorded once, on ACTION_UP.
     */
    inner class IconTouchListener : View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {

            when (v.id) {
                R.id.iBtnZoomOut -> {
                    findViewById<StickerView>(R.id.sticker_view).zoomOut()
                }

                R.id.iBtnZoomIn -> {
                    findViewById<StickerView>(R.id.sticker_view).zoomIn()
                }

                R.id.iBtnBottom -> {
                    findViewById<StickerView>(R.id.sticker_view).moveDown()
                }

                R.id.iBtnRight -> {
                    findViewById<StickerView>(R.id.sticker_view).moveRight()
                }

                R.id.iBtnLeft -> {
                    findViewById<StickerView>(R.id.sticker_view).moveLeft()
                }

                R.id.iBtnTop -> {
                    findViewById<StickerView>(R.id.sticker_view).moveUp()
                }

                R.id.iBtnRotateLeft -> {
                    findViewById<StickerView>(R.id.sticker_view).rotateLeft()
                }

                R.id.iBtnRotateRight -> {
                    findViewById<StickerView>(R.id.sticker_view).rotateRight()
                }
            }

            when (event.action) {
                MotionEvent.ACTION_UP  -> {
                    // One undo entry per press, taken after the last step of the gesture.
                    refreshSelectedSticker()
                }
            }
            // Returning true consumes ACTION_DOWN, so the button keeps getting the move and up
            // events of the same gesture.
            return true
        }
    }

    // StickerView.OnStickerOperationListener implementation
    override fun onStickerDragFinished(sticker: Sticker) {
        // Drag, zoom, pinch and double-tap ends each record one edit entry for the sticker.
        recordStickerChange(sticker, false)
    }

    override fun onStickerDeleted(sticker: Sticker) {
        // A deletion pushes no undo entry here. Only the lock icon is refreshed.
        updateLockIcon()
    }

    override fun onNothingSelected() {
        // Also called from onResume, so each resume returns the screen to the main controls with
        // the lock icon hidden.
        findViewById<AppCompatImageView>(R.id.ivLock).visibility = View.GONE
        hideAllControls()
        showMainControls()
    }

    override fun onStickerZoomFinished(sticker: Sticker) {
        recordStickerChange(sticker, false)
    }

    override fun onStickerAdded(sticker: Sticker) {
        // The panel matches the new sticker's type, and the undo button reflects the entry pushed
        // by the add.
        hideAllControls()
        findViewById<AppCompatImageView>(R.id.ivBackOptions).visibility = View.VISIBLE
        if (sticker is TextSticker) {
            findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
        }
        updateLockIcon()
        updateUndoRedoButtons()
    }

    override fun onStickerDoubleTapped(sticker: Sticker) {
        // The double-tap is recorded as an edit before the lock icon is refreshed.
        recordStickerChange(sticker, false)
        updateLockIcon()
    }

    override fun onStickerPinchFinished(sticker: Sticker) {
        recordStickerChange(sticker, false)
    }

    override fun onStickerClicked(sticker: Sticker) {
        // Text stickers carrying one of the seven field types that saveCardToDatabase maps to card
        // columns have their delete button hidden. Untyped text stickers can be deleted.
        hideAllControls()
        findViewById<AppCompatImageView>(R.id.ivBackOptions).visibility = View.VISIBLE
        if (sticker is TextSticker) {
            findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            if (arrayOf<String>(
                            getString(R.string.type_full_name), getString(R.string.type_company),
                            getString(R.string.type_job_title), getString(R.string.type_address),
                            getString(R.string.type_number), getString(R.string.type_email), getString(R.string.type_website)
                    ).contains(sticker.getTextType())) {
                findViewById<AppCompatTextView>(R.id.tvDeleteText).visibility = View.GONE
            } else {
                findViewById<AppCompatTextView>(R.id.tvDeleteText).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
        }

        updateLockIcon()
    }

    /**
     * Shows the same panels as onStickerClicked as soon as a sticker is touched, before any click
     * completes.
     */
    override fun onStickerTouchedDown(sticker: Sticker) {
        hideAllControls()
        findViewById<AppCompatImageView>(R.id.ivBackOptions).visibility = View.VISIBLE
        if (sticker is TextSticker) {
            findViewById<LinearLayout>(R.id.llTextControls).visibility = View.VISIBLE
            // Same rule as in onStickerClicked: stickers with a field type cannot be deleted from the text panel.
            if (arrayOf<String>(
                            getString(R.string.type_full_name), getString(R.string.type_company),
                            getString(R.string.type_job_title), getString(R.string.type_address),
                            getString(R.string.type_number), getString(R.string.type_email), getString(R.string.type_website)
                    ).contains(sticker.getTextType())) {
                findViewById<AppCompatTextView>(R.id.tvDeleteText).visibility = View.GONE
            } else {
                findViewById<AppCompatTextView>(R.id.tvDeleteText).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.llDrawableControls).visibility = View.VISIBLE
        }

        updateLockIcon()
    }
}
