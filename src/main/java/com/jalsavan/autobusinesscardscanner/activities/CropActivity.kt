/*
 * Lets the user crop the image named by the "filePath" extra to a 16:9 frame, then returns the
 * cropped image as a new PNG file path. setupView closes the screen at once when the extra is
 * missing; otherwise it loads the image and wires the clicks. saveCrop takes the crop on the main
 * thread and writes the file on a background coroutine. It then switches back to the main thread
 * to hide the progress layer and finish with RESULT_OK. The coroutine scope belongs to this
 * activity and is cancelled in onDestroy.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import callbacks.CompletionCallback
import com.jalsavan.autobusinesscardscanner.R
import android.view.ViewGroup
import android.widget.TextView
import com.jalsavan.autobusinesscardscanner.utils.views.CropImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads.AdConfig
import app.ads.createCardImageFile
import app.ads.getExternalCacheDirectory
import app.ads.saveBitmapAsPng

class CropActivity : BaseActivity(), View.OnClickListener, CompletionCallback {
    private val titleText by lazy { findViewById<TextView>(R.id.titleText) }
    private val cropView by lazy { findViewById<CropImageView>(R.id.cropView) }
    private val adContainer by lazy { findViewById<ViewGroup>(R.id.adContainer) }
    private val progressLayout by lazy { findViewById<View>(R.id.progressLayout) }
    private val ivBack by lazy { findViewById<View>(R.id.ivBack) }
    private val ivSave by lazy { findViewById<View>(R.id.ivSave) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
    }

    /**
     * SupervisorJob keeps one failed save from cancelling the scope, so later saves can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Null means no image was loaded; saveCrop then does nothing.
     */
    private var filePath: String? = null

    private fun setupView() {
        titleText.setText(R.string.crop)
        // Without the extra, the activity finishes before any listener is set, so no save can
        // start.
        if (intent.hasExtra("filePath")) {
            filePath = intent.getStringExtra("filePath")
            // Fixes the crop frame ratio; for example, a frame 1600 wide is 900 tall.
            cropView.setAspectRatio(16, 9)
            cropView.setImageFilePath(filePath)
            AdConfig.loadBannerAd(this, adContainer)
            setClickListeners()
        } else
            finish()
    }

    private fun saveCrop() {
        if (filePath == null) return
        // The crop is taken from the view before launching, so the background work only handles
        // the bitmap and never touches the view.
        val croppedImage = cropView.croppedImage
        // The progress layer stays visible until one of the three exits below hides it.
        progressLayout.visibility = View.VISIBLE
        scope.launch(Dispatchers.Default) {
            val imageFile = createCardImageFile(this@CropActivity.getExternalCacheDirectory())
            // If no file could be created, the progress hides and the screen stays open without a
            // message, so the user can press save again.
            if (imageFile == null) {
                withContext(Dispatchers.Main) {
                    progressLayout.visibility = View.GONE
                }
                return@launch
            }
            val savedFile = this@CropActivity.saveBitmapAsPng(imageFile, croppedImage)
            // A failed write is handled the same way: the progress hides and there is no result.
            if (savedFile == null) {
                withContext(Dispatchers.Main) {
                    progressLayout.visibility = View.GONE
                }
                return@launch
            } else {
                // View and result work must run on the main thread. The result carries the new
                // file's absolute path, not the original filePath.
                withContext(Dispatchers.Main) {
                    progressLayout.visibility = View.GONE
                    val returnIntent = Intent()
                    returnIntent.putExtra("filePath", savedFile.absolutePath)
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            }
        }
    }

    private fun setClickListeners() {
        ivBack.setOnClickListener(this)
        ivSave.setOnClickListener(this)
        // onClick has no branch for progressLayout, so a tap on it does nothing.
        progressLayout.setOnClickListener(this)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_crop
    }

    override fun getPresenter(): CompletionCallback? {
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivSave -> saveCrop()
        }
    }

    override fun onComplete() {
        // Completion reloads the banner into the same container.
        AdConfig.loadBannerAd(this, adContainer)
    }

    override fun onDestroy() {
        // A save still running when the screen goes must not touch it or its result.
        scope.cancel()
        super.onDestroy()
    }
}
