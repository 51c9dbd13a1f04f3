// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage, written from this app's
// callers: an image for recognition made from a bitmap and its rotation in degrees.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmapInternal: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
