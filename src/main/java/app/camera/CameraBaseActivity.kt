/*
 * Turns two "<width>x<height>" intent extras into Size values that subclasses read back through
 * the getters; call readSizesFromIntent first, since both getters return null until then.
 */
package app.camera

import android.content.Intent
import com.jalsavan.autobusinesscardscanner.activities.BaseActivity
import com.otaliastudios.cameraview.size.Size

abstract class CameraBaseActivity : BaseActivity() {

    private var cameraSize: Size? = null
    private var overlaySize: Size? = null

    // Both extras are expected in the form "<width>x<height>"
    fun readSizesFromIntent(intent: Intent?) {
        // A null intent leaves any previously read sizes unchanged.
        intent?.let {
            // For example "1920x1080" gives width 1920 and height 1080; the extra must be present
            // for the !! to pass.
            cameraSize = Size(
                intent.getStringExtra("cameraSize")?.split("x")!![0].toInt(),
                intent.getStringExtra("cameraSize")?.split("x")!![1].toInt()
            )
            overlaySize = Size(
                intent.getStringExtra("overlaySize")?.split("x")!![0].toInt(),
                intent.getStringExtra("overlaySize")?.split("x")!![1].toInt()
            )
        }
    }

    fun getCameraSize(): Size? {
        return cameraSize
    }

    fun getOverlaySize(): Size? {
        return overlaySize
    }
}
