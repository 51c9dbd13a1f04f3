/*
 * Shows a live camera preview and takes one picture per tap on the capture button, then hands the
 * picture to another screen. The preview opens and closes with this activity's lifecycle. When a
 * picture arrives, handlePicture stores it through EditCardScreen or CardDetailsActivity,
 * depending on the "from" extra. It then either returns the preview and overlay sizes to the
 * caller as "WxH" strings or opens CardDetailsActivity with those sizes.
 * AdConfig.showInterstitialAd is called on creation, on onComplete, and on back when the caller is
 * tagged as MainActivity.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import callbacks.CompletionCallback
import com.jalsavan.autobusinesscardscanner.R
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.CameraView
import app.ads.AdConfig

class CameraActivity : BaseActivity(), View.OnClickListener, CompletionCallback {
    private val ivBack by lazy { findViewById<View>(R.id.ivBack) }
    private val iBtnCapture by lazy { findViewById<View>(R.id.iBtnCapture) }
    private val cameraView by lazy { findViewById<CameraView>(R.id.cameraView) }
    private val overlayView by lazy { findViewById<View>(R.id.overlayView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        AdConfig.showInterstitialAd(this)
        setupCamera()
        setClickListeners()
    }

    private fun setClickListeners() {
        ivBack.setOnClickListener(this)
        iBtnCapture.setOnClickListener(this)
    }

    private fun setupCamera() {
        // Ties opening and releasing the camera to this activity's lifecycle, so no manual open or
        // close calls are needed.
        cameraView.setLifecycleOwner(this)
        cameraView.addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {}
            // A camera error only shows a message; the screen stays open and the user can retry.
            override fun onCameraError(exception: CameraException) {
                showMessage("Got CameraException #" + exception.message)
            }

            // This callback is the only path into handlePicture.
            override fun onPictureTaken(result: PictureResult) {
                handlePicture(result)
            }

            override fun onVideoTaken(result: VideoResult) {}
        })
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_camera
    }

    override fun getPresenter(): CompletionCallback? {
        return this
    }

    private var lastCaptureTime: Long = 0

    private fun takePicture() {
        // Ignores taps while a capture is pending, so a quick double tap yields one picture and
        // one handlePicture call.
        if (cameraView.isTakingPicture) return
        lastCaptureTime = System.currentTimeMillis()
        cameraView.takePicture()
    }

    private fun handlePicture(result: PictureResult) {
        // Storage depends only on "from": EditCardScreen when that screen launched the camera,
        // CardDetailsActivity in every other case, including MyWorkActivity callers and back-image
        // captures.
        if (intent.hasExtra("from") &&
            intent.getStringExtra("from").equals(EditCardScreen::class.java.simpleName))
            EditCardScreen.rememberPictureResult(result)
        else
            CardDetailsActivity.capture(result)

        // The sizes are measured when the picture is delivered, in pixels; for example, a preview
        // 1080 wide and 1920 tall gives "1080x1920".
        val cameraSize = cameraView.width.toString() + "x" + cameraView.height.toString()
        val overlaySize = overlayView.width.toString() + "x" + overlayView.height.toString()
        // Callers that expect a result get the sizes back instead of opening the details screen
        if ((intent.hasExtra("from") && intent.getStringExtra("from").equals(MyWorkActivity::class.java.simpleName))
            || (intent.hasExtra("from") && intent.getStringExtra("from").equals(EditCardScreen::class.java.simpleName))
            || intent.getBooleanExtra("isBackImage", false)) {
            // This branch is reached for MyWorkActivity or EditCardScreen callers, or whenever
            // isBackImage is true. finish() then closes the camera so the caller's result handler
            // receives both sizes.
            val returnIntent = Intent()
            returnIntent.putExtra("cameraSize", cameraSize)
            returnIntent.putExtra("overlaySize", overlaySize)
            setResult(RESULT_OK, returnIntent)
            finish()
        } else {
            // This local intent shadows the activity's intent in this branch. Its "from" value
            // tells CardDetailsActivity that the picture came from this screen.
            val intent = Intent(this, CardDetailsActivity::class.java)
            intent.putExtra("from", CameraActivity::class.java.simpleName)
            intent.putExtra("cameraSize", cameraSize)
            intent.putExtra("overlaySize", overlaySize)
            launchActivity(intent, withAnimation = true)
        }
    }

    override fun onBackPressed() {
        // The back navigation runs first. The ad call follows only when the caller was
        // MainActivity.
        super.onBackPressed()
        if (intent.hasExtra("from") &&
            intent.getStringExtra("from").equals(MainActivity::class.java.simpleName))
            AdConfig.showInterstitialAd(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The on-screen back icon goes through onBackPressed, so it follows the same ad rule
            // as system back.
            R.id.ivBack -> onBackPressed()
            R.id.iBtnCapture -> takePicture()
        }
    }

    /**
     * getPresenter hands this activity out as its CompletionCallback, and completion shows another
     * interstitial.
     */
    override fun onComplete() {
        AdConfig.showInterstitialAd(this)
    }
}
