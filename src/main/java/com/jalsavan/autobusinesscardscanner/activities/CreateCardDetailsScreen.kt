/*
 * Lets the user fill in the text fields of a business card template while a sticker canvas
 * previews the card, then either saves the card directly or hands it to the card editor. After the
 * sticker view's first layout, populateCardFields loads the template, which comes from the
 * "editedCard" extra in edit mode and otherwise from the first card of loadCreateCardData. It sets
 * the background, places the text and image stickers, and fills each field from saved preferences
 * or from the template text. Text watchers copy each field into its sticker through stickerMap,
 * keyed by text type, and into cardData.textData. On save, the inputs are validated and stored to
 * preferences. In edit mode the canvas is rendered to an image file and a database row is
 * inserted; otherwise the template is sent to EditCardScreen, whose OK result opens
 * MyWorkActivity.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import app.ads.AdConfig
import app.ads.createCardImageFile
import app.ads.createDrawableSticker
import app.ads.createTextSticker
import app.ads.getDrawableByName
import app.ads.getMediaDirectory
import app.ads.loadCreateCardData
import app.ads.notifyMediaScanner
import app.ads.UriUtils
import callbacks.CompletionCallback
import app.ids.ViewIds
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.EditedCardData
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.module.R as ModuleR
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker
import com.xiaopo.flying.sticker.ZoomIconEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.xiaopo.flying.sticker.StickerIcon
import java.io.File

/**
 * Implements CompletionCallback itself and hands itself to the base class through getPresenter, so
 * onComplete at the end runs on this activity.
 */
class CreateCardDetailsScreen : BaseActivity(), View.OnClickListener, CompletionCallback {
    /**
     * Set to true only in populateCardFields, when the intent carries "editedCard". onSaveClicked
     * reads it to choose between saving directly and opening the editor.
     */
    private var isEditMode = false
    /**
     * Stays null until populateCardFields runs after the first layout. buildEditedCardData and
     * populateCardFields dereference it with !!, so they need it set.
     */
    private var cardData: EditedCardData? = null
    /**
     * Matched in onActivityResult to recognise the result coming back from EditCardScreen.
     */
    private val editCardRequestCode = 1321
    /**
     * Maps a text type string to the text sticker placed for it. populateCardFields fills it and
     * each field's watcher reads it; if two template entries share a type, the later sticker
     * replaces the earlier one.
     */
    private val stickerMap = HashMap<String, TextSticker>()
    /**
     * Defaults to the IO dispatcher; the SupervisorJob keeps one failed save coroutine from
     * cancelling the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getLayoutId(): Int? = R.layout.activity_create_card_details

    /**
     * Returns this activity, so the base class delivers its completion callback to onComplete
     * below.
     */
    override fun getPresenter(): CompletionCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The external-screen flag is cleared for every returning result, but only an OK from the
     * editor request moves on to MyWorkActivity and finishes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        BaseActivity.setExternalScreenOpen(false)

        if (requestCode == editCardRequestCode && resultCode == Activity.RESULT_OK) {
            launchActivity(Intent(this, MyWorkActivity::class.java), isFinish = true)
        }
    }

    /**
     * Text watchers are registered here, before populateCardFields runs on the first layout pass.
     * Because of that, the setText calls made while populating already reach the watchers.
     */
    private fun init() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)

        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(R.string.add_card_details)

        setupStickerIcons()
        setupLayoutListener()
        setClickListeners()
        setupTextWatchers()
    }

    /**
     * super runs first, then the interstitial is shown only when the "from" extra equals
     * MainActivity's simple name; the comparison is case-sensitive because ignoreCase is false.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (intent.hasExtra("from")) {
            val prevAct = intent.getStringExtra("from")
            if (prevAct.equals(MainActivity::class.java.simpleName, false)) {
                AdConfig.showInterstitialAd(this)
            }
        }
    }

    /**
     * Back and save both route here because setClickListeners registers this activity as their
     * listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivSave -> onSaveClicked()
        }
    }

    /**
     * Returns true when saving must be refused. On the first bad email, web URL or phone line it
     * sets an error on that field, focuses it and returns immediately. Email and website are
     * checked only when non-empty. If every format passes, it still returns true when all seven
     * trimmed fields are empty.
     */
    private fun validateInputs(): Boolean {
        if (findViewById<AppCompatEditText>(ViewIds.edtEmail).text?.trim().toString().isNotEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<AppCompatEditText>(ViewIds.edtEmail).text?.trim().toString()).matches()) {
                findViewById<AppCompatEditText>(ViewIds.edtEmail).error = getString(R.string.invalid_email_id)
                findViewById<AppCompatEditText>(ViewIds.edtEmail).requestFocus()
                return true
            }
        }

        if (findViewById<AppCompatEditText>(ViewIds.edtWebsite).text?.trim().toString().isNotEmpty()) {
            if (!Patterns.WEB_URL.matcher(findViewById<AppCompatEditText>(ViewIds.edtWebsite).text?.trim().toString()).matches()) {
                findViewById<AppCompatEditText>(ViewIds.edtWebsite).error = getString(R.string.invalid_web_url)
                findViewById<AppCompatEditText>(ViewIds.edtWebsite).requestFocus()
                return true
            }
        }

        // The number field may hold several numbers, one per line. Blank lines are skipped and
        // each other line must match Patterns.PHONE. For "555 1234", then an empty line, then
        // "abc", the empty line is ignored and "abc" fails.
        findViewById<AppCompatEditText>(ViewIds.edtNumber).text?.trim()?.split("\n")?.forEach {
            if (it.isNotEmpty()) {
                if (!Patterns.PHONE.matcher(it.trim().toString()).matches()) {
                    findViewById<AppCompatEditText>(ViewIds.edtNumber).error = getString(R.string.invalid_number)
                    findViewById<AppCompatEditText>(ViewIds.edtNumber).requestFocus()
                    return true
                }
            }
        }

        // True only when company, name, job title, address, number, email and website all trim to
        // empty text.
        return !(findViewById<AppCompatEditText>(ViewIds.edtCompany).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtFullName).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtJobTitle).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtAddress).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtNumber).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtEmail).text?.trim().toString().isNotEmpty()
                || findViewById<AppCompatEditText>(ViewIds.edtWebsite).text?.trim().toString().isNotEmpty())
    }

    /**
     * A refused input shows the details message and stops. Otherwise the fields go to preferences
     * before the branch, so both paths store them, and the next populateCardFields uses them as
     * defaults.
     */
    private fun onSaveClicked() {
        if (validateInputs()) {
            showMessage(getString(R.string.valid_details_msg), true)
            return
        }

        saveTextFieldsToPrefs()

        if (isEditMode) {
            saveCardTemplate()
        } else {
            val intent = Intent(this, EditCardScreen::class.java).apply {
                putExtra("editedCard", buildEditedCardData() as android.os.Parcelable)
            }

            startActivityForResult(intent, editCardRequestCode)
        }
    }

    /**
     * Each value is stored under the same string resource that the template uses as textType. That
     * shared key lets populateCardFields match a stored value to its sticker.
     */
    private fun saveTextFieldsToPrefs() {
        AppPref.getInstance()
            .setValue(getString(R.string.type_full_name), findViewById<AppCompatEditText>(ViewIds.edtFullName).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_company), findViewById<AppCompatEditText>(ViewIds.edtCompany).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_job_title), findViewById<AppCompatEditText>(ViewIds.edtJobTitle).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_address), findViewById<AppCompatEditText>(ViewIds.edtAddress).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_number), findViewById<AppCompatEditText>(ViewIds.edtNumber).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_email), findViewById<AppCompatEditText>(ViewIds.edtEmail).text?.trim().toString())
        AppPref.getInstance()
            .setValue(getString(R.string.type_website), findViewById<AppCompatEditText>(ViewIds.edtWebsite).text?.trim().toString())
    }

    /**
     * Shows the progress layout and does file and database work on IO, switching to Main to draw
     * the sticker view and read the fields. Back on Main it hides progress and finishes the
     * activity whether the save succeeded or failed; only success sets RESULT_OK.
     */
    private fun saveCardTemplate() {
        findViewById<LinearLayout>(ViewIds.llProgress).visibility = View.VISIBLE

        scope.launch(Dispatchers.IO) {
            // When no file can be created, isSaved stays false and the flow falls through to the
            // error message.
            val file = createCardImageFile(this@CreateCardDetailsScreen.getMediaDirectory())

            var isSaved = false

            if (file != null) {
                // The sticker view and the fields belong to the UI, so they are drawn and read on
                // the main thread.
                withContext(Dispatchers.Main) {
                    findViewById<StickerView>(ViewIds.svAddDetails).save(file)
                }

                // Runs after the view has been written to the file, so the scanner sees the
                // finished image.
                notifyMediaScanner(this@CreateCardDetailsScreen, file)

                val businessCardDao = BusinessCardScannerDatabase.getInstance(this@CreateCardDetailsScreen).businessCardDao()

                // Built on Main because it reads the EditText contents; the image path links the
                // row to the file written above.
                val card = withContext(Dispatchers.Main) { CardsTable().apply {
                    type = 1
                    createdDate = System.currentTimeMillis()
                    updatedDate = System.currentTimeMillis()
                    frontImagePath = file.absolutePath
                    companyName = findViewById<AppCompatEditText>(ViewIds.edtCompany).text?.trim().toString()
                    fullName = findViewById<AppCompatEditText>(ViewIds.edtFullName).text?.trim().toString()
                    jobTitle = findViewById<AppCompatEditText>(ViewIds.edtJobTitle).text?.trim().toString()
                    address = findViewById<AppCompatEditText>(ViewIds.edtAddress).text?.trim().toString()
                    mobileNumber = findViewById<AppCompatEditText>(ViewIds.edtNumber).text?.trim().toString()
                    emailId = findViewById<AppCompatEditText>(ViewIds.edtEmail).text?.trim().toString()
                    website = findViewById<AppCompatEditText>(ViewIds.edtWebsite).text?.trim().toString()
                    notes = ""
                } }

                val id = businessCardDao.insertCardTable(card)

                // A row id above zero counts as a successful insert.
                isSaved = id > 0
            }

            withContext(Dispatchers.Main) {
                findViewById<LinearLayout>(ViewIds.llProgress).visibility = View.GONE

                if (isSaved) {
                    showMessage(getString(R.string.card_saved_msg), true)

                    setResult(Activity.RESULT_OK)

                    finish()
                } else {
                    showMessage(getString(R.string.error_saving_card_details))

                    finish()
                }
            }
        }
    }

    /**
     * Starts from cardData.cloneCustom(), empties its text and drawable lists, then refills them
     * from the stickers currently in the view, in the view's order. TextSticker instances become
     * text data and every other sticker becomes drawable data, so moved or resized stickers carry
     * their current geometry to the editor.
     */
    private fun buildEditedCardData(): EditedCardData = cardData!!.cloneCustom().apply {
        textData.clear()
        drawableData.clear()

        findViewById<StickerView>(ViewIds.svAddDetails).stickers.forEach { sticker ->
            if (sticker is TextSticker) {
                findViewById<StickerView>(ViewIds.svAddDetails).toTextStickerData(sticker).let(textData::add)
            } else {
                findViewById<StickerView>(ViewIds.svAddDetails).toDrawableStickerData(sticker).let(drawableData::add)
            }
        }
    }

    /**
     * Runs once the sticker view has been laid out, so stickers can be placed against the card's
     * stored width and height. It clears existing stickers first, so a second run would rebuild
     * the canvas rather than add to it.
     */
    private fun populateCardFields() {
        findViewById<StickerView>(ViewIds.svAddDetails).removeAllStickers()

        cardData = if (intent.hasExtra("editedCard")) {
            isEditMode = true
            findViewById<LinearLayout>(ViewIds.llHideOnEdit).visibility = View.GONE
            intent.getParcelableExtra("editedCard")
        } else {
            // Outside edit mode, the first card of the loaded create-card data becomes the
            // template. The !! dereferences below need one of the two branches to yield a card.
            loadCreateCardData()?.card?.get(0)
        }

        // An unknown or null background type leaves the view's background unchanged.
        when (cardData?.cardBackgroundType) {
            "imageFilePath" -> {
                findViewById<StickerView>(ViewIds.svAddDetails).background = UriUtils.getDrawableFromPath(cardData!!.cardBackground)
            }

            "resource" -> {
                findViewById<StickerView>(ViewIds.svAddDetails).background = getDrawableByName(this, cardData!!.cardBackground)
            }

            "color" -> {
                // The stored value must be a string that Color.parseColor accepts, such as
                // "#FF0000"; otherwise parseColor throws IllegalArgumentException.
                val color = Color.parseColor(cardData!!.cardBackground)

                findViewById<StickerView>(ViewIds.svAddDetails).background = ColorDrawable(color)
            }
        }

        val textDataList = cardData!!.textData

        val drawableDataList = cardData!!.drawableData

        val cardWidth = cardData!!.cardWidth
        val cardHeight = cardData!!.cardHeight

        val prefMgr = AppPref.getInstance()

        // Text data for which createTextSticker returns null is skipped, and that type never gets
        // a stickerMap entry.
        textDataList.forEachIndexed { i, textDatum ->
            val ts = this@CreateCardDetailsScreen.createTextSticker(textDatum, null)
            ts?.let {
                // A value saved by saveTextFieldsToPrefs under this text type overrides the
                // template text, with an empty string as the fallback.
                val value = prefMgr.sharedPreferences.getString(textDatum.textType, "") as String

                when (textDatum.textType) {
                    getString(R.string.type_company) -> {
                        // The field's watcher already fired on setText, but the sticker is only
                        // added to stickerMap below, so on the first pass the watcher found
                        // nothing to update. The sticker and the stored text are therefore updated
                        // here directly. Without a saved value the sticker keeps the template
                        // text.
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtCompany).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtCompany).setText(textDatum.text.trim())
                        }
                    }

                    getString(R.string.type_full_name) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtFullName).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtFullName).setText(textDatum.text.trim())
                        }

                        // Only the full name field moves its cursor to the end of the text.
                        findViewById<AppCompatEditText>(ViewIds.edtFullName).setSelection(findViewById<AppCompatEditText>(ViewIds.edtFullName).text!!.length)
                    }

                    getString(R.string.type_job_title) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtJobTitle).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtJobTitle).setText(textDatum.text.trim())
                        }
                    }

                    getString(R.string.type_address) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtAddress).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtAddress).setText(textDatum.text.trim())
                        }
                    }

                    getString(R.string.type_number) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtNumber).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtNumber).setText(textDatum.text.trim())
                        }
                    }

                    getString(R.string.type_email) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtEmail).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtEmail).setText(textDatum.text.trim())
                        }
                    }

                    getString(R.string.type_website) -> {
                        if (value.isNotEmpty()) {
                            findViewById<AppCompatEditText>(ViewIds.edtWebsite).setText(value)

                            ts.setText(value)

                            textDataList[i].text = value
                        } else {
                            findViewById<AppCompatEditText>(ViewIds.edtWebsite).setText(textDatum.text.trim())
                        }
                    }
                }

                this.cardData?.textData = textDataList

                // Carries the template's sticker id onto the sticker so it stays tied to its data
                // entry.
                ts.setStickerId(textDatum.stickerId)

                // Positions are given relative to the stored card width and height, and the last
                // argument is 0f.
                findViewById<StickerView>(ViewIds.svAddDetails).placeTextSticker(ts, textDatum.positionX, textDatum.positionY, cardWidth, cardHeight, 0f)

                findViewById<StickerView>(ViewIds.svAddDetails).setLocked(false)
                findViewById<StickerView>(ViewIds.svAddDetails).setShowBorder(true)
                findViewById<StickerView>(ViewIds.svAddDetails).invalidate()

                // Registered after the field text is set, so from here on, edits to this field
                // change this sticker.
                stickerMap[textDatum.textType] = ts
            }
        }

        // Entries whose drawable can't be loaded are removed; the index only advances past kept entries
        var i = 0
        // Example: with [missing file A, image B], i = 0 removes A, so B moves to index 0. B is
        // placed and i becomes 1, which ends the loop.
        while (i < drawableDataList.size) {
            val drawableDatum = drawableDataList[i]
            val drawable = when {
                // Non-resource entries are file paths, so a path missing on disk is dropped before
                // any decode is tried. Resource entries are looked up by name instead.
                !drawableDatum.isResource -> {
                    val file = File(drawableDatum.path)

                    if (!file.exists()) {
                        drawableDataList.removeAt(i)
                        continue
                    }

                    UriUtils.getDrawableFromPath(drawableDatum.path)
                }

                else -> this@CreateCardDetailsScreen.getDrawableByName(this@CreateCardDetailsScreen, drawableDatum.path)
            }

            if (drawable == null) {
                drawableDataList.removeAt(i)
            } else {
                // If no sticker can be created, the entry stays in the list and the index still
                // advances.
                val ds = createDrawableSticker(drawable, drawableDatum, null)

                ds?.setStickerId(drawableDatum.stickerId)

                ds?.let {
                    findViewById<StickerView>(ViewIds.svAddDetails).placeDrawableSticker(ds, drawableDatum.positionX, drawableDatum.positionY, cardWidth, cardHeight, drawableDatum.width, drawableDatum.height, 0f)
                }

                findViewById<StickerView>(ViewIds.svAddDetails).clearSelection()
                findViewById<StickerView>(ViewIds.svAddDetails).setLocked(false)
                findViewById<StickerView>(ViewIds.svAddDetails).setShowBorder(true)
                findViewById<StickerView>(ViewIds.svAddDetails).invalidate()

                i++
            }
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener(this)

        findViewById<AppCompatImageView>(ViewIds.ivSave).setOnClickListener(this)
    }

    /**
     * On each change, the sticker for key shows the field text. When the field is blank the
     * sticker shows the key itself, so an empty field leaves its type name on the card. The
     * sticker is refit, selected and redrawn, and every text data entry of that type takes the
     * sticker's text. When no sticker is mapped, cardData is left unchanged.
     */
    private fun addTextWatcher(editText: AppCompatEditText?, key: String) {
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(string: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(string: CharSequence?, start: Int, before: Int, count: Int) {
                val ts = stickerMap[key]

                if (!editText.text.isNullOrBlank()) {
                    ts?.setText(editText.text.toString())
                } else {
                    ts?.setText(key)
                }

                ts?.fitToText(true)

                findViewById<StickerView>(ViewIds.svAddDetails).setStickerSelected(ts)
                findViewById<StickerView>(ViewIds.svAddDetails)?.invalidate()

                if (ts != null) {
                    cardData?.textData?.iterator()?.forEach {
                        if (key == it.textType) {
                            it.text = ts.getText()
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The sticker view is given a list holding a single scale icon with a ZoomIconEvent, sized by
     * the module's icon-radius dimension.
     */
    private fun setupStickerIcons() {
        val zoomIcon = StickerIcon(ContextCompat.getDrawable(this, R.drawable.sticker_ic_scale_white_18dp), 3, "sticker_ic_scale_white_18dp")

        zoomIcon.setIconEvent(ZoomIconEvent())

        zoomIcon.setIconRadius(resources.getDimension(ModuleR.dimen.dimen_icon_radius))

        findViewById<StickerView>(ViewIds.svAddDetails).setIcons(listOf(zoomIcon))
        findViewById<StickerView>(ViewIds.svAddDetails).setLocked(false)
        findViewById<StickerView>(ViewIds.svAddDetails).setShowBorder(true)
        findViewById<StickerView>(ViewIds.svAddDetails).invalidate()
    }

    /**
     * Each key is the same resource string used as a template textType and as a preferences key,
     * which links a field to its sticker and its stored value.
     */
    private fun setupTextWatchers() {
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtCompany), getString(R.string.type_company))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtFullName), getString(R.string.type_full_name))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtJobTitle), getString(R.string.type_job_title))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtAddress), getString(R.string.type_address))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtNumber), getString(R.string.type_number))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtEmail), getString(R.string.type_email))
        addTextWatcher(findViewById<AppCompatEditText>(ViewIds.edtWebsite), getString(R.string.type_website))
    }

    private fun setupLayoutListener() {
        // Waits for the first global layout so the sticker view has its measured size before
        // stickers are placed. The listener removes itself before populating, so later layouts do
        // not clear and reload the canvas.
        findViewById<StickerView>(ViewIds.svAddDetails).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<StickerView>(ViewIds.svAddDetails).viewTreeObserver.removeOnGlobalLayoutListener(this)

                populateCardFields()
            }
        })
    }

    /**
     * Reloads the banner and interstitial ads in the same way as init.
     */
    override fun onComplete() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)
    }
}
