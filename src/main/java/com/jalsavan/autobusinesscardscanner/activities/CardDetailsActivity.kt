/*
 * Shows one business card in one of two modes: a new camera scan, whose front image is cropped and
 * read by on-device text recognition and ML Kit entity extraction to pre-fill the edit fields, or
 * a stored card loaded by id and shown read-only. The captured picture reaches this screen through
 * the companion's capture(), and init() reads it once. A back image can be captured later from the
 * pager's second page and comes back through onActivityResult(). saveCard() validates the edit
 * fields, writes the images as PNG files and inserts or updates the row through the DAO, then
 * switches to the details panel. The fields cardId, isEditing and isSaved hold the mode, and
 * onBackPressed() reads them to choose where to go.
 */
package com.jalsavan.autobusinesscardscanner.activities

import adapter.ImagesAdapter
import adapter.PageSelectListener
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import app.camera.CameraBaseActivity
import com.google.mlkit.nl.entityextraction.Entity
import com.google.mlkit.nl.entityextraction.EntityExtraction
import com.google.mlkit.nl.entityextraction.EntityExtractionParams
import com.google.mlkit.nl.entityextraction.EntityExtractor
import com.google.mlkit.nl.entityextraction.EntityExtractorOptions
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardDao
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import com.otaliastudios.cameraview.PictureResult
import com.rd.PageIndicatorView
import app.ids.ViewIds
import listeners.ChoiceListener
import callbacks.CompletionCallback
import app.ads.AdConfig
import app.ads.dismissCardScanProgress
import app.ads.showCardScanProgress
import app.ads.showDefaultDialerPicker
import app.ads.showInternetConnectionDialog
import app.ads.showPhoneNumberPicker
import app.ads.PermissionUtils
import app.ads.UriUtils
import app.ads.createCardImageFile
import app.ads.getMediaDirectory
import app.ads.isNetworkConnected
import app.ads.isValidEmail
import app.ads.notifyMediaScanner
import app.ads.openAppSettings
import app.ads.saveBitmapAsPng
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Serves as its own click listener and as the CompletionCallback it hands back to the base class
 * from getPresenter().
 */
class CardDetailsActivity : CameraBaseActivity(), View.OnClickListener, CompletionCallback {

    /**
     * Stays null until init() fetches it. Every use goes through ?., so a call made before init()
     * does nothing.
     */
    private var cardDao: BusinessCardDao? = null
    /**
     * The row on screen. loadCardFromDb() sets it from the database, or saveCard() sets it after
     * the first insert. shareVCard() and addToContacts() do nothing while it is null, so a fresh
     * scan cannot be shared until it is saved.
     */
    private var currentCard: CardsTable? = null

    /**
     * Registered as a lifecycle observer when the activity is constructed, so the recognizer
     * client is closed together with the activity.
     */
    private val textRecognizer: TextRecognizer =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also { lifecycle.addObserver(it) }
    /**
     * Created only by createEntityExtractor() on the new-scan path. processImage() and
     * extractEntities() are the only users, and only that path reaches them.
     */
    private lateinit var entityExtractor: EntityExtractor
    private var modelLanguage = EntityExtractorOptions.ENGLISH
    private var pagerAdapter: ImagesAdapter? = null
    private var frontBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    /**
     * Makes sure recognition starts at most once. Both the layout listener and the crop callback
     * call processImage(), and this flag is never reset.
     */
    private var isProcessing: Boolean = false
    /**
     * saveCard() sets this to true as soon as validation passes. onBackPressed() reads it to
     * decide between finishing, returning a result or opening MyWorkActivity.
     */
    private var isSaved: Boolean = false
    /**
     * -1 means a new scan. After the first insert it stays -1, so isSaved alone marks a saved new
     * scan.
     */
    private var cardId: Int? = -1
    /**
     * Starts true because a new scan opens in the edit panel. It is handed to ImagesAdapter and
     * later changed through setClickEnabled().
     */
    private var isEditing = true
    private val backCaptureRequestCode = 7272

    override fun getLayoutId(): Int? = R.layout.activity_card_details

    /**
     * Every returning launch clears the external-screen flag. Only the back-image capture is
     * handled beyond that, so results for request codes such as 12, 1213 or 1216 are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setExternalScreenOpen(false)

        if (requestCode == backCaptureRequestCode) {
            // launchCamera() sets capturedPicture to null before starting the camera. A non-null
            // value here therefore means capture() delivered a new back picture.
            val picture = capturedPicture
            // The sizes must be read before cropping, because cropBackPicture() scales by
            // cameraSize and overlaySize.
            readSizesFromIntent(data)

            // If the camera size is unknown or no picture arrived, backBitmap keeps its previous
            // value.
            if (getCameraSize() != null && picture != null) {
                cropBackPicture(picture)
            }
        }
    }

    /**
     * The "from" extra names the caller's simple class name. A saved card that came from an
     * existing id returns RESULT_OK to its caller. A card first saved after a camera scan opens
     * MyWorkActivity in place of this screen instead of going back to the camera.
     */
    override fun onBackPressed() {
        val callerActivity = intent.getStringExtra("from")

        if (callerActivity == FavouritesActivity::class.java.simpleName) {
            // from fav
            if (cardId != -1 && isSaved) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                super.onBackPressed()
            }
            // Only the favourites path shows an interstitial, and it does so after either branch.
            AdConfig.showInterstitialAd(this@CardDetailsActivity)
        } else if (callerActivity == CameraActivity::class.java.simpleName) {
            // from camera
            if (isSaved) {
                val mainIntent = Intent(this@CardDetailsActivity, MyWorkActivity::class.java)
                launchActivity(mainIntent, isFinish = true, animateRightToLeft = true)
            } else {
                super.onBackPressed()
            }

        } else if (callerActivity == MyWorkActivity::class.java.simpleName) {
            // from my work
            if (cardId != -1 && isSaved) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if (isSaved) {
                val mainIntent = Intent(this@CardDetailsActivity, MyWorkActivity::class.java)
                launchActivity(mainIntent, isFinish = true, animateRightToLeft = true)
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Dispatches on the view id. Only the views registered in setClickListeners() send clicks
     * here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivCall -> dialPhone()
            R.id.ivMessage -> sendSms()
            R.id.ivMail -> composeEmail()
            R.id.ivLocation -> openMap()
            R.id.ivSave -> saveCard()
            R.id.ivSaveContact -> addToContacts()
            R.id.ivShareContact -> shareVCard()
            R.id.ivEdit -> enterEditMode()
        }
    }

    /**
     * Reloads the banner and interstitial ads when the base class reports completion through
     * getPresenter().
     */
    override fun onComplete() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After a camera permission request, this re-runs the check: a grant launches the
        // back-image camera, and a refusal shows the permission dialog again.
        if (requestCode == cameraRequestCode()) {
            checkCameraPermission()
        }
    }

    override fun getPresenter(): CompletionCallback {
        return this
    }

    /**
     * Order matters here. The DAO must exist before loadCardFromDb(), and setupPager() runs last.
     * So pagerAdapter is still null while a stored card loads, and the bitmaps decoded there reach
     * the adapter through its constructor.
     */
    private fun init() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(R.string.card_details)

        loadCardIdFromIntent()
        cardDao = BusinessCardScannerDatabase.getInstance(this).businessCardDao()

        if (cardId != -1) {
            loadCardFromDb()
        } else {
            // capturedPicture lives in the companion. If it is null, the screen finishes and
            // returns before any listeners or the pager are set up.
            capturedPicture?.let { capturedPicture ->
                cropCapturedPicture(capturedPicture)
                // The crop is delivered to a callback. The layout listener and
                // createEntityExtractor() are set up in this same call, before the listener can
                // fire.
                processImageAfterLayout()
                createEntityExtractor()
                showScanProgress()
            } ?: run {
                finish()
                return
            }
        }

        setClickListeners()
        addTextWatchers()
        setupPager()
    }

    /**
     * cardId changes only when the "cardId" extra is present. Camera and overlay sizes are read
     * from the launching intent only for a new scan, because the crop needs them.
     */
    private fun loadCardIdFromIntent() {
        if (intent.hasExtra("cardId")) {
            cardId = intent.getIntExtra("cardId", -1)
        }

        if (cardId == -1) {
            readSizesFromIntent(intent)
        }
    }

    /**
     * When the permission is missing, the dialog's positive action opens app settings if the
     * system no longer shows a rationale, and otherwise requests the permission again. The
     * negative action shows the denied message.
     */
    private fun checkCameraPermission() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions())) {
            launchCamera()
        } else {
            PermissionUtils.showPermissionDialog(
                this,
                getString(R.string.camera_permission_description),
                "",
                {
                    if (!PermissionUtils.shouldShowRationale(this, cameraPermissions())) {
                        openAppSettings(cameraRequestCode())
                    } else {
                        PermissionUtils.requestPermissions(this, cameraPermissions(), cameraRequestCode())
                    }
                },
                {
                    showMessage(getString(R.string.permission_denied_msg), true)
                },
            )
        }
    }

    /**
     * Clears the shared picture so onActivityResult() can tell whether a new one arrived. The
     * isBackImage extra marks this capture as the back side.
     */
    private fun launchCamera() {
        capturedPicture = null
        startActivityForResult(
            Intent(this, CameraActivity::class.java).putExtra("isBackImage", true),
            backCaptureRequestCode,
        )
    }

    /**
     * Always uses the English model. Registering the extractor with the lifecycle ties its closing
     * to the activity.
     */
    private fun createEntityExtractor() {
        modelLanguage = EntityExtractorOptions.ENGLISH
        val options = EntityExtractorOptions.Builder(modelLanguage).build()
        entityExtractor = EntityExtraction.getClient(options)
        lifecycle.addObserver(entityExtractor)
    }

    /**
     * The callback passed to the scan progress dialog runs onBackPressed(), which leaves the
     * screen as an unsaved back press would.
     */
    private fun showScanProgress() {
        showCardScanProgress {
            onBackPressed()
        }
    }

    /**
     * Waits for the first layout pass of ivPicture and removes the listener right away, so
     * processImage() runs from here only once.
     */
    private fun processImageAfterLayout() {
        val view = findViewById<View>(R.id.ivPicture)
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    processImage()
                }
            },
        )
    }

    /**
     * Returns without doing anything until cropCapturedPicture() has set frontBitmap. Whichever of
     * the two callers comes second, once the bitmap exists, starts the work. The bitmap is given
     * to recognition with rotation 0.
     */
    private fun processImage() {
        val frontBitmap = frontBitmap ?: return

        if (isProcessing) return
        isProcessing = true

        // Shows the cropped front image in the pager before recognition starts.
        pagerAdapter?.setFrontImage(frontBitmap)

        try {
            val image = InputImage.fromBitmap(frontBitmap, 0)
            textRecognizer.process(image)
                .addOnSuccessListener { visionText ->
                    entityExtractor.isModelDownloaded
                        .addOnSuccessListener { isDownloaded ->
                            if (isDownloaded) {
                                // Each recognized text block is sent separately, so the fields
                                // fill as each block's extraction finishes.
                                for (block in visionText.textBlocks)
                                    extractEntities(block.text)
                            } else if (isNetworkConnected) {
                                for (block in visionText.textBlocks)
                                    extractEntities(block.text)
                            } else {
                                showInternetConnectionDialog()
                            }
                        }
                }
                .addOnFailureListener {
                    dismissCardScanProgress()
                }
                .addOnCompleteListener {
                    // The progress dialog is dismissed when recognition completes, before the
                    // entity extraction tasks it started have finished.
                    dismissCardScanProgress()
                }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Chains the model download into annotate() with onSuccessTask, so a failure in either step
     * reaches the single failure listener. Every completion calls dismissCardScanProgress() again.
     */
    private fun extractEntities(text: String) {
        entityExtractor.downloadModelIfNeeded()
            .onSuccessTask {
                entityExtractor.annotate(buildExtractionParams(text))
            }
            .addOnFailureListener {
                dismissCardScanProgress()
                it?.printStackTrace()
            }
            .addOnSuccessListener { result ->
                if (result.isEmpty()) {
                    if (findViewById<AppCompatEditText>(ViewIds.etFullName).text.isNullOrEmpty()) {
                        if (text.contains("\n")) {
                            findViewById<AppCompatEditText>(ViewIds.etFullName)
                                .setText(text.split("\n")[0])
                            findViewById<AppCompatEditText>(ViewIds.etJobTitle)
                                .setText(text.split("\n")[1])
                        } else findViewById<AppCompatEditText>(ViewIds.etFullName)
                            .setText(text)
                    } else if (text.contains("(")) {
                        findViewById<AppCompatEditText>(ViewIds.etJobTitle)
                            .setText(text)
                    } else if (findViewById<AppCompatEditText>(ViewIds.etCompanyName).text.isNullOrEmpty()) {
                        findViewById<AppCompatEditText>(ViewIds.etCompanyName)
                            .setText(text)
                    }
                } else {
                    // Each annotation holds the matched span and its candidate entities. All
                    // candidates are applied, so one span can fill more than one field.
                    for (entityAnnotation in result) {
                        val entities = entityAnnotation.entities
                        val annotatedText = entityAnnotation.annotatedText
                        for (entity in entities)
                            applyEntity(text, annotatedText, entity)
                    }
                }
            }
            .addOnCompleteListener {
                dismissCardScanProgress()
            }
    }

    /**
     * Address, email, website and name overwrite their field each time, so the last block to
     * finish wins. Phones and notes accumulate instead.
     */
    private fun applyEntity(text: String, annotatedText: String, entity: Entity) {
        when (entity.type) {
            Entity.TYPE_ADDRESS -> {
                // Keeps the whole block from its start to the end of the matched address. For a
                // block "Suite 4\n12 Main St" with the match "12 Main St", the full two-line text
                // is stored.
                val address = text.substring(
                    0,
                    text.indexOf(annotatedText) + annotatedText.length,
                )
                setAddressText(address)
            }

            Entity.TYPE_EMAIL -> setEmailText(annotatedText)

            Entity.TYPE_FLIGHT_NUMBER, Entity.TYPE_MONEY, Entity.TYPE_IBAN,
            Entity.TYPE_DATE_TIME, Entity.TYPE_ISBN, Entity.TYPE_TRACKING_NUMBER,
            Entity.TYPE_PAYMENT_CARD,
            -> appendNotes(annotatedText)

            Entity.TYPE_PHONE -> appendPhone(annotatedText)

            Entity.TYPE_URL -> setWebsiteText(annotatedText)

            else -> {
                if(isValidEmail(text)) {
                    setEmailText(text)
                } else {
                    setNameText(annotatedText)
                }
            }
        }
    }

    private fun setNameText(text: String) {
        findViewById<AppCompatEditText>(ViewIds.etFullName).setText(text)
    }

    /**
     * The first value is stored without a separator, and later ones are joined with a newline. For
     * example, "A" followed by "B" gives "A\nB".
     */
    private fun appendNotes(value: String) {
        if (findViewById<AppCompatEditText>(ViewIds.etNotes).text.isNullOrEmpty()) {
            val text = findViewById<AppCompatEditText>(ViewIds.etNotes).text.toString() + value
            findViewById<AppCompatEditText>(ViewIds.etNotes).setText(text)
        } else {
            val text = findViewById<AppCompatEditText>(ViewIds.etNotes).text.toString() + "\n" + value
            findViewById<AppCompatEditText>(ViewIds.etNotes).setText(text)
        }
    }

    private fun setWebsiteText(text: String) {
        findViewById<AppCompatEditText>(ViewIds.etWebsite).setText(text)
    }

    /**
     * Skips a number already contained in the address or mobile text, because separate blocks can
     * report the same number. New numbers go on their own line, and validateFields(), dialPhone()
     * and sendSms() all split on that newline.
     */
    private fun appendPhone(text: String) {
        if (!findViewById<AppCompatEditText>(ViewIds.etAddress).text.toString().contains(text)
            && !findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text.toString().contains(text)
        ) {

            if (!findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text.toString().contains(text)) {
                if (!findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text.isNullOrEmpty()) {
                    findViewById<AppCompatEditText>(ViewIds.etMobileNumber).setText(findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text.toString() + "\n")
                }
                // The stored line is the phone_entity_info_formatted string built around the
                // number, not the bare number.
                findViewById<AppCompatEditText>(ViewIds.etMobileNumber).setText(
                    findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text.toString() + getString(R.string.phone_entity_info_formatted, text),
                )
            }
        }
    }

    private fun setEmailText(text: String) {
        findViewById<AppCompatEditText>(ViewIds.etEmail).setText(text)
    }

    private fun setAddressText(text: String) {
        findViewById<AppCompatEditText>(ViewIds.etAddress).setText(text)
    }

    /**
     * The builder is left at its defaults, with no entity-type filter, so every type the model
     * finds is returned.
     */
    private fun buildExtractionParams(text: String): EntityExtractionParams {
         return EntityExtractionParams.Builder(text)
                .build()
    }

    // Crops the captured frame to the part that was inside the camera overlay.
    private fun cropCapturedPicture(capturedPicture: PictureResult) {
        // Decodes at the camera size. getCameraSize() and getOverlaySize() must both be non-null,
        // or the !! operators throw.
        capturedPicture.toBitmap(
            getCameraSize()!!.width, getCameraSize()!!.height,
        ) { bitmap: Bitmap? ->
            if (bitmap == null) return@toBitmap

            // Scales the overlay from camera coordinates to bitmap pixels and centres the crop.
            // For a 1080x1920 bitmap and camera with a 900x560 overlay: bw=900, bh=560,
            // x=ceil(90)=90, y=ceil(680)=680.
            val bh = abs(bitmap.height.toFloat() * getOverlaySize()!!.height / getCameraSize()!!.height)
            val bw = abs(bitmap.width.toFloat() * getOverlaySize()!!.width / getCameraSize()!!.width)
            frontBitmap = Bitmap.createBitmap(
                bitmap, ceil((bitmap.width - bw) / 2).toInt(),
                ceil((bitmap.height - bh) / 2).toInt(),
                abs(bw).toInt(), abs(bh).toInt(),
            )

            // Starts recognition now that frontBitmap exists, in case the layout pass has already
            // run.
            processImage()
        }
    }

    /**
     * Uses the same centred overlay crop as the front image. The back image is only shown in the
     * pager and stored, never sent to recognition.
     */
    private fun cropBackPicture(capturedPicture: PictureResult) {
        capturedPicture.toBitmap(
            getCameraSize()!!.width, getCameraSize()!!.height,
        ) { bitmap: Bitmap? ->
            if (bitmap == null) return@toBitmap

            val bh = abs(bitmap.height.toFloat() * getOverlaySize()!!.height / getCameraSize()!!.height)
            val bw = abs(bitmap.width.toFloat() * getOverlaySize()!!.width / getCameraSize()!!.width)
            backBitmap = Bitmap.createBitmap(
                bitmap, ceil((bitmap.width - bw) / 2).toInt(),
                ceil((bitmap.height - bh) / 2).toInt(),
                abs(bw).toInt(), abs(bh).toInt(),
            )
            backBitmap?.let { pagerAdapter?.setBackImage(it) }
        }
    }

    /**
     * Clears the error that validateFields() sets as soon as the user edits the email or website
     * field again.
     */
    private fun addTextWatchers() {
        findViewById<AppCompatEditText>(ViewIds.etEmail).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<AppCompatEditText>(ViewIds.etEmail).error = null
            }

            override fun afterTextChanged(editable: Editable?) = Unit
        })

        findViewById<AppCompatEditText>(ViewIds.etWebsite).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<AppCompatEditText>(ViewIds.etWebsite).error = null
            }

            override fun afterTextChanged(editable: Editable?) = Unit
        })
    }

    /**
     * Hides each row whose value is null or empty. An empty address also hides the map action, and
     * an empty email hides the mail action. An empty mobile number hides call, message, share and
     * save-contact, which all depend on it.
     */
    private fun bindCardToViews(card: CardsTable) {
        if (card.fullName.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llFullName).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llFullName).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvFullName).text = card.fullName
        }

        if (card.jobTitle.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llJobTitle).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llJobTitle).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvJobTitle).text = card.jobTitle
        }

        if (card.companyName.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llCompanyName).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llCompanyName).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvCompanyName).text = card.companyName
        }

        if (card.address.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llAddress).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivLocation).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvLocationLabel).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llAddress).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivLocation).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvLocationLabel).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvAddress).text = card.address
        }

        if (card.mobileNumber.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llMobileNumber).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivShareContact).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivSaveContact).visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivCall).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvCallLabel).visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivMessage).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvMessageLabel).visibility = View.GONE

            findViewById<AppCompatImageView>(ViewIds.ivShareContact).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivSaveContact).visibility = View.GONE

        } else {
            findViewById<LinearLayout>(ViewIds.llMobileNumber).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivShareContact).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivSaveContact).visibility = View.VISIBLE

            findViewById<AppCompatImageView>(ViewIds.ivCall).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvCallLabel).visibility = View.VISIBLE

            findViewById<AppCompatImageView>(ViewIds.ivMessage).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvMessageLabel).visibility = View.VISIBLE

            findViewById<AppCompatTextView>(ViewIds.tvMobileNumber).text = card.mobileNumber

            findViewById<AppCompatImageView>(ViewIds.ivShareContact).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivSaveContact).visibility = View.VISIBLE
        }

        if (card.emailId.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llEmail).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivMail).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvMailLabel).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llEmail).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivMail).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvMailLabel).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvEmail).text = card.emailId
        }

        if (card.website.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llWebsite).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llWebsite).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvWebsite).text = card.website
        }

        if (card.notes.isNullOrEmpty()) {
            findViewById<LinearLayout>(ViewIds.llNotes).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.llNotes).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvNotes).text = card.notes
        }
    }

    /**
     * The adapter is built with the current bitmaps and isEditing, and it reports page selections
     * back here. The page-change callback keeps the indicator dot in step with the pager.
     */
    private fun setupPager() {
        pagerAdapter =
            ImagesAdapter(this, frontBitmap, backBitmap, isEditing, object : PageSelectListener {
                override fun onPageSelect(position: Int) {
                    // Selecting page 1 while the edit panel is visible starts a back-image
                    // capture, or asks for camera permission first.
                    if (position == 1 && findViewById<RelativeLayout>(ViewIds.rlEditCard).visibility == View.VISIBLE) {
                        if (PermissionUtils.hasPermissions(this@CardDetailsActivity, cameraPermissions())) {
                            launchCamera()
                        } else {
                            PermissionUtils.requestPermissions(
                                this@CardDetailsActivity, cameraPermissions(),
                                cameraRequestCode(),
                            )
                        }
                    }
                }
            })

        val viewPager = findViewById<ViewPager2>(ViewIds.vpCardImages)
        viewPager.adapter = pagerAdapter
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                findViewById<PageIndicatorView>(ViewIds.pageIndicator).setSelected(position)
            }
        })
    }

    /**
     * Switches to the read-only panel. The row is copied into both the details views and the edit
     * fields, so enterEditMode() opens with the stored values.
     */
    private fun loadCardFromDb() {
        findViewById<RelativeLayout>(ViewIds.rlEditCard).visibility = View.GONE
        findViewById<ConstraintLayout>(ViewIds.clCardDetails).visibility = View.VISIBLE

        currentCard = cardDao?.getCardDataById(cardId)
        currentCard?.let { card ->
            bindCardToViews(card)

            findViewById<AppCompatEditText>(ViewIds.etFullName).setText(card.fullName)
            findViewById<AppCompatEditText>(ViewIds.etJobTitle).setText(card.jobTitle)
            findViewById<AppCompatEditText>(ViewIds.etCompanyName).setText(card.companyName)
            findViewById<AppCompatEditText>(ViewIds.etAddress).setText(card.address)
            findViewById<AppCompatEditText>(ViewIds.etMobileNumber).setText(card.mobileNumber)
            findViewById<AppCompatEditText>(ViewIds.etEmail).setText(card.emailId)
            findViewById<AppCompatEditText>(ViewIds.etWebsite).setText(card.website)
            findViewById<AppCompatEditText>(ViewIds.etNotes).setText(card.notes)

            card.frontImagePath?.let { frontBitmap = BitmapFactory.decodeFile(it) }
            card.backImagePath?.let {
                // decodeFile() gives null for a missing or unreadable file. Then, as with a
                // missing path, the indicator drops to one page.
                var backDecodeFailed = true
                backBitmap = BitmapFactory.decodeFile(it)
                if (backBitmap != null) backDecodeFailed = false
                if (backDecodeFailed) findViewById<PageIndicatorView>(ViewIds.pageIndicator)?.count = 1
            } ?: findViewById<PageIndicatorView>(ViewIds.pageIndicator)?.setCount(1)

            isEditing = false
            // pagerAdapter is still null here on the init() path, so the adapter gets these
            // bitmaps from its constructor in setupPager().
            pagerAdapter?.setImages(frontBitmap, backBitmap, isEditing)
        }
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivCall).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivMessage).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivMail).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivLocation).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSave).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivSaveContact).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivShareContact).setOnClickListener(this)

        findViewById<AppCompatImageView>(ViewIds.ivEdit).setOnClickListener(this)
    }

    /**
     * Writes a vCard 3.0 text with CRLF line endings to a fixed file name in the external cache,
     * replacing the previous share.
     */
    private fun shareVCard() {
        currentCard?.let { card ->
            val vcfFile = File(externalCacheDir, "business_card_scanner.vcf")
            val writer = FileWriter(vcfFile)
            writer.write("BEGIN:VCARD\r\n")
            writer.write("VERSION:3.0\r\n")

            writer.write("FN:" + card.fullName + "\r\n")
            writer.write("ROLE:" + card.jobTitle + "\r\n")
            writer.write("ORG:" + card.companyName + "\r\n")

            // Each line of the stored mobile text becomes its own TEL entry.
            card.mobileNumber?.let { mobileNumber ->
                for (phone in mobileNumber.split("\n"))
                    writer.write("TEL;TYPE=WORK,VOICE:$phone\r\n")
            }

            // Line breaks inside a value are written as \n, as vCard text values need.
            writer.write("ADR;TYPE=WORK:;;" + card.address?.replace("\n", "\\n") + "\r\n")
            writer.write("EMAIL;TYPE=PREF,INTERNET:" + card.emailId + "\r\n")
            writer.write("URL:" + card.website + "\r\n")

            writer.write("NOTE:" + card.notes?.replace("\n", "\\n") + "\r\n")
            writer.write("END:VCARD\r\n")
            writer.close()

            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)

            // The file name above always ends in ".vcf", so the vCard MIME type is used.
            if (vcfFile.absolutePath.endsWith(".vcf")) {
                intent.setType("text/x-vcard")
            } else {
                intent.setType("*/*")
            }

            // The file goes out through the URI returned by UriUtils.getUriForFile().
            intent.putExtra(Intent.EXTRA_STREAM, UriUtils.getUriForFile(vcfFile, this@CardDetailsActivity))

            try {
                startActivityForResult(
                    Intent.createChooser(intent, "share with"),
                    1,
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens the system contact insert form prefilled from the saved row. Nothing happens without a
     * mobile number, matching the hidden save-contact action in bindCardToViews().
     */
    private fun addToContacts() {
        currentCard?.let {
            if (it.mobileNumber.isNullOrEmpty()) return

            val contactIntent = Intent(
                Intent.ACTION_INSERT,
                ContactsContract.Contacts.CONTENT_URI,
            )

            contactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
            contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, it.fullName)
            contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, it.companyName)
            contactIntent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, it.jobTitle)

            it.mobileNumber?.let { mobileNumber ->
                // Each number is its own phone row, so every line reaches the contact form.
                val phoneRows = ArrayList<ContentValues>()
                for (phone in mobileNumber.split("\n")) {
                    phoneRows.add(ContentValues().apply {
                        put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        put(
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                        )
                    })
                }
                contactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, phoneRows)
            }

            contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, it.address)
            contactIntent.putExtra(
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.CommonDataKinds.Email.TYPE_WORK,
            )
            contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, it.emailId)
            contactIntent.putExtra(
                ContactsContract.Intents.Insert.NOTES,
                it.notes,
            )

            startActivityForResult(contactIntent, 12)
        }
    }

    /**
     * validateFields() returns true for any malformed field, or when every field is blank. In
     * either case the card is not saved.
     */
    private fun saveCard() {
        if (validateFields()) {
            showMessage(
                getString(R.string.valid_details_msg),
                true,
            )
            return
        }

        isSaved = true

        if (cardId != -1) {
            // Updating a card: createCardImageFile() is asked for a file each time. backBitmap
            // includes a back image decoded in loadCardFromDb(), so any present back image is
            // written out again and backImagePath points to the new file. The front image path is
            // unchanged.
            val backImageFile = createCardImageFile(getMediaDirectory())

            var backImageSaved: File? = null
            if (backBitmap != null && backImageFile != null) {
                backImageSaved = saveBitmapAsPng(backImageFile, backBitmap)
                notifyMediaScanner(this, backImageSaved)
            }

            // Values are trimmed before storing. toString() on a null text gives "null" rather
            // than an empty value.
            currentCard?.fullName = findViewById<AppCompatEditText>(ViewIds.etFullName).text?.trim().toString()
            currentCard?.jobTitle = findViewById<AppCompatEditText>(ViewIds.etJobTitle).text?.trim().toString()
            currentCard?.companyName =
                findViewById<AppCompatEditText>(ViewIds.etCompanyName).text?.trim().toString()
            currentCard?.updatedDate = System.currentTimeMillis()
            currentCard?.address = findViewById<AppCompatEditText>(ViewIds.etAddress).text?.trim().toString()
            currentCard?.mobileNumber =
                findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text?.trim().toString()
            currentCard?.emailId = findViewById<AppCompatEditText>(ViewIds.etEmail).text?.trim().toString()
            currentCard?.website = findViewById<AppCompatEditText>(ViewIds.etWebsite).text?.trim().toString()
            currentCard?.notes = findViewById<AppCompatEditText>(ViewIds.etNotes).text?.trim().toString()

            backImageSaved?.let { currentCard?.backImagePath = it.absolutePath }

            // Writes the changed row, then switches to the read-only panel with the same binding
            // used when loading.
            cardDao?.updateCard(currentCard!!)
            showMessage(
                getString(R.string.card_updated_msg),
                true,
            )

            findViewById<RelativeLayout>(ViewIds.rlEditCard).visibility = View.GONE
            bindCardToViews(currentCard!!)
            findViewById<ConstraintLayout>(ViewIds.clCardDetails).visibility = View.VISIBLE

            isEditing = false
            pagerAdapter?.setClickEnabled(isEditing)

            // Without a back image, the indicator shows a single page.
            if (backBitmap == null)
                findViewById<PageIndicatorView>(ViewIds.pageIndicator).count = 1
        } else {
            // A new scan cannot return to edit mode after saving, because the edit action is
            // hidden.
            findViewById<AppCompatImageView>(ViewIds.ivEdit).visibility = View.GONE

            val frontImageFile = createCardImageFile(getMediaDirectory())
            val backImageFile = createCardImageFile(getMediaDirectory())

            // Without a file for the front image, the screen reports the error and closes without
            // inserting.
            if (frontImageFile == null) {
                showMessage(
                    getString(R.string.error_saving_card_image),
                )
                finish()
                return
            }

            val frontCoverSaved = saveBitmapAsPng(frontImageFile, frontBitmap)
            notifyMediaScanner(this, frontCoverSaved)

            var backImageSaved: File? = null
            if (backBitmap != null && backImageFile != null) {
                backImageSaved = saveBitmapAsPng(backImageFile, backBitmap)
                notifyMediaScanner(this, backImageSaved)
            }

            // The row is inserted only if the front PNG was written. Otherwise the error message
            // is shown and nothing is stored.
            frontCoverSaved?.let {
                val card = CardsTable()
                card.fullName = findViewById<AppCompatEditText>(ViewIds.etFullName).text?.trim().toString()
                card.jobTitle = findViewById<AppCompatEditText>(ViewIds.etJobTitle).text?.trim().toString()
                card.companyName =
                    findViewById<AppCompatEditText>(ViewIds.etCompanyName).text?.trim().toString()
                // A new scan always stores type 0, and its created and updated times are both the
                // save time.
                card.type = 0
                card.createdDate = System.currentTimeMillis()
                card.updatedDate = System.currentTimeMillis()
                card.address = findViewById<AppCompatEditText>(ViewIds.etAddress).text?.trim().toString()
                card.mobileNumber = findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text?.trim().toString()
                card.emailId = findViewById<AppCompatEditText>(ViewIds.etEmail).text?.trim().toString()
                card.website = findViewById<AppCompatEditText>(ViewIds.etWebsite).text?.trim().toString()
                card.notes = findViewById<AppCompatEditText>(ViewIds.etNotes).text?.trim().toString()

                card.frontImagePath = frontCoverSaved.absolutePath
                backImageSaved?.let { card.backImagePath = it.absolutePath }

                cardDao?.insertCardTable(card)
                // Keeping the inserted row lets share and save-contact work on it right away.
                currentCard = card

                showMessage(
                    getString(R.string.card_saved_msg),
                    true,
                )

                findViewById<RelativeLayout>(ViewIds.rlEditCard).visibility = View.GONE
                bindCardToViews(card)
                findViewById<ConstraintLayout>(ViewIds.clCardDetails).visibility = View.VISIBLE

                isEditing = false
                pagerAdapter?.setClickEnabled(isEditing)

                if (backBitmap == null)
                    findViewById<PageIndicatorView>(ViewIds.pageIndicator).count = 1
            } ?: showMessage(
                getString(R.string.error_saving_card_image),
                true,
            )
        }
    }

    /**
     * Returns true as soon as one check fails: email, then website, then each phone line, with the
     * error and focus set on that field. With all formats valid, it returns true only if all eight
     * fields are blank after trimming.
     */
    private fun validateFields(): Boolean {
        with(findViewById<AppCompatEditText>(ViewIds.etEmail)) {
            if (this.text?.trim().toString().isNotEmpty()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(this.text?.trim().toString()).matches()) {
                    this.error = getString(R.string.invalid_email_id)
                    this.requestFocus()
                    return true
                }
            }
        }

        with(findViewById<AppCompatEditText>(ViewIds.etWebsite)) {
            if (this.text?.trim().toString().isNotEmpty()) {
                if (!Patterns.WEB_URL.matcher(this.text?.trim().toString()).matches()) {
                    this.error = getString(R.string.invalid_web_url)
                    this.requestFocus()
                    return true
                }
            }
        }

        with(findViewById<AppCompatEditText>(ViewIds.etMobileNumber)) {
            // Blank lines are skipped. For "123\n\n456", only "123" and "456" are matched against
            // Patterns.PHONE.
            for (phone in this.text?.trim()
                ?.split("\n") ?: emptyList()) {
                if (phone.isNotEmpty()) {
                    if (!Patterns.PHONE.matcher(phone.trim()).matches()) {
                        this.error = getString(R.string.invalid_number)
                        this.requestFocus()
                        return true
                    }
                }
            }
        }

        return findViewById<AppCompatEditText>(ViewIds.etFullName).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etJobTitle).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etCompanyName).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etAddress).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etEmail).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etWebsite).text?.trim().toString().isEmpty() &&
                findViewById<AppCompatEditText>(ViewIds.etNotes).text?.trim().toString().isEmpty()
    }

    /**
     * Re-enables page clicks and sets the indicator to two pages, so the back page can be reached
     * for a capture. Share and save-contact are hidden while editing.
     */
    private fun enterEditMode() {
        isEditing = true
        pagerAdapter?.setClickEnabled(isEditing)

        findViewById<PageIndicatorView>(ViewIds.pageIndicator).count = 2

        findViewById<RelativeLayout>(ViewIds.rlEditCard).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(ViewIds.clCardDetails).visibility = View.GONE

        findViewById<AppCompatImageView>(ViewIds.ivShareContact).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivSaveContact).visibility = View.GONE
    }

    /**
     * Offers the trimmed address as the single choice. The chosen text is URL-encoded into a geo
     * query, so "12 Main St" becomes "geo:0,0?q=12%20Main%20St".
     */
    private fun openMap() {
        val locations = ArrayList<String>()

        for (i in 0 until 1) {
            locations.add(findViewById<AppCompatEditText>(ViewIds.etAddress).text?.trim().toString())
        }

        showPhoneNumberPicker(
            getString(R.string.open_map),
            R.drawable.ic_location,
            locations,
            object : ChoiceListener {
                override fun onChoice(value: String) {
                    val gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(value))

                    try {
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        startActivityForResult(mapIntent, 1216)
                    } catch (e: Exception) {
                        showMessage(
                            getString(R.string.no_app_found),
                            true,
                        )
                    }
                }
            },
        )
    }

    /**
     * Offers one choice per line of the mobile field. The chosen line is copied to the clipboard
     * and opened in the dialer with ACTION_DIAL, which only pre-fills the number and needs no call
     * permission.
     */
    private fun dialPhone() {
        showDefaultDialerPicker(
            findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text?.trim().toString().split("\n"),
            object : ChoiceListener {
                override fun onChoice(value: String) {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", value))

                    val callIntent = Intent(Intent.ACTION_DIAL)
                    callIntent.data = Uri.parse("tel:$value")

                    try {
                        startActivityForResult(callIntent, 1213)
                    } catch (ex: Exception) {
                        showMessage(
                            getString(R.string.no_calling_app_found),
                            true,
                        )
                    }
                }
            },
        )
    }

    /**
     * Offers one choice per line of the mobile field. The smsto: intent with an empty body is
     * shown through a chooser.
     */
    private fun sendSms() {
        showPhoneNumberPicker(
            getString(R.string.open_default_msg_app_title),
            R.drawable.ic_message,
            findViewById<AppCompatEditText>(ViewIds.etMobileNumber).text?.trim().toString().split("\n"),
            object : ChoiceListener {
                override fun onChoice(value: String) {
                    val smsUri = Uri.parse("smsto:$value")
                    val intent = Intent(Intent.ACTION_SENDTO, smsUri)
                    intent.putExtra("sms_body", "")

                    try {
                        startActivityForResult(
                            Intent.createChooser(intent, "share with"),
                            2,
                        )
                    } catch (ex: Exception) {
                        showMessage(
                            getString(R.string.no_default_messaging_app_found),
                            true,
                        )
                    }
                }
            },
        )
    }

    /**
     * Splits the email field on newlines, although saveCard() validates it as a single address.
     * The chosen value becomes the mailto: target.
     */
    private fun composeEmail() {
        showPhoneNumberPicker(
            getString(R.string.open_email_app),
            R.drawable.ic_mail,
            findViewById<AppCompatEditText>(ViewIds.etEmail).text?.trim().toString().split("\n"),
            object : ChoiceListener {
                override fun onChoice(value: String) {
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = Uri.parse("mailto:$value")
                    intent.putExtra(Intent.EXTRA_EMAIL, value)

                    try {
                        startActivityForResult(intent, 1215)
                    } catch (ex: Exception) {
                        showMessage(
                            getString(R.string.no_app_found),
                            true,
                        )
                    }
                }
            },
        )
    }

    /**
     * The picture is held statically so it outlives the activity instance that receives it. init()
     * and onActivityResult() read it, and launchCamera() clears it.
     */
    companion object {
        private var capturedPicture: PictureResult? = null

        /**
         * Must be called before this screen starts for a new scan, and again with the back picture
         * before the camera returns.
         */
        fun capture(pictureResult: PictureResult?) {
            capturedPicture = pictureResult
        }
    }
}
