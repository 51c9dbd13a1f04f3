package com.jalsavan.autobusinesscardscanner.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.CamcorderProfile
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.TextureView
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.otaliastudios.cameraview.CameraView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.io.File

/**
 * The host's part that Robolectric leaves undone and a phone would do: the manifest's androidx.startup
 * initializers, the stand-in server on this machine, a back camera, and following started activities.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the initializers of the merged manifest's androidx.startup provider and starts the stand-in server.
     * Like a new process on a phone: a primary external storage, and no database or file-provider roots
     * left from an earlier test.
     */
    fun boot() {
        ShadowEnvironment.addExternalDir("storage")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StandInServer.start(dataDir = File("stubs/standin-data"))
        // androidx.startup, WorkManager and the database keep their instances in statics that outlive a test's
        // application: drop them so each test's application runs the initializers and gets its own.
        for ((cls, name) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", BusinessCardScannerDatabase::class.java to "INSTANCE"))
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** A back camera with a camcorder profile, the camera permission, and pictures read from [image]. */
    fun installCamera(image: File) {
        CameraDevice.image = image
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // CameraView falls back to QUALITY_LOW when no sized profile fits.
        for (quality in intArrayOf(CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_LOW))
            ShadowCamcorderProfile.addProfile(0, quality,
                ShadowCamcorderProfile.createProfile(0, quality, 2, 30, 1280, 720, 8000000, 2, 1, 44100, 2, 3))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Makes the camera preview's TextureView in [activity] available, as the display would, and waits for the camera to open. */
    fun showPreview(activity: Activity) {
        fun find(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val texture = find(activity.window.decorView)!!
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), texture.width, texture.height)
        val camera = generateSequence(texture.parent) { it.parent }.filterIsInstance<CameraView>().first()
        waitFor { camera.isOpened }
        idle(500)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** Runs the main looper for [millis] of clock time. */
    fun idle(millis: Long = 0) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (idling the main looper) until [done] or [timeoutMs] of real time passed. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(); if (done()) return true
            Thread.sleep(20)
        }
        idle(); return done()
    }

    /** Starts the next activity of this app that [from] started (as the system would), or null. */
    fun follow(from: Activity): Activity? {
        var next = shadowOf(from).nextStartedActivity ?: return null
        while (next.component?.packageName != app.packageName) next = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** The texts of the visible text views of [activity], in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** The camera device's stand-in: answers the 4-argument takePicture with the JPEG bytes of an image file. */
@Implements(Camera::class)
class CameraDevice : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    protected fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?,
                              postview: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        val bytes = image!!.readBytes()
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            shutter?.onShutter(); jpeg?.onPictureTaken(bytes, camera)
        }
    }

    companion object {
        var image: File? = null
    }
}
