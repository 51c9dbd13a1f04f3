// Stand-in for the sticker view library: base sticker with id, lock, alpha and its placement matrix.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import kotlin.math.atan2
import kotlin.math.sqrt

abstract class Sticker {
    private var stickerId = 0
    private var locked = false
    private var relative: Sticker? = null
    protected var alphaValue = 255
    val matrix = Matrix()

    abstract fun getWidth(): Int
    abstract fun getHeight(): Int
    abstract fun draw(canvas: Canvas)

    /** Sets the sticker id. */
    fun setStickerId(id: Int) {
        stickerId = id
    }

    /** The sticker id. */
    fun getStickerId(): Int = stickerId

    /** Whether the sticker is locked against moving. */
    fun isLocked(): Boolean = locked

    internal fun toggleLock() {
        locked = !locked
    }

    fun setMatrix(m: Matrix) {
        matrix.set(m)
    }

    /** Sets the alpha, 0-255. */
    open fun setAlpha(alpha: Int): Sticker {
        alphaValue = alpha.coerceIn(0, 255)
        return this
    }

    fun getAlpha(): Int = alphaValue

    /** Links this sticker to the sticker it sits next to; it follows that one when dragged. */
    open fun setRelativeSticker(sticker: Sticker?): Sticker {
        relative = sticker
        return this
    }

    internal fun relativeSticker(): Sticker? = relative

    private fun value(i: Int): Float = FloatArray(9).also { matrix.getValues(it) }[i]

    internal fun rotation(): Float =
        Math.toDegrees(atan2(value(Matrix.MSKEW_Y).toDouble(), value(Matrix.MSCALE_X).toDouble())).toFloat()

    internal fun scale(): Float {
        val a = value(Matrix.MSCALE_X)
        val b = value(Matrix.MSKEW_Y)
        return sqrt(a * a + b * b)
    }

    internal fun position(): PointF = PointF(value(Matrix.MTRANS_X), value(Matrix.MTRANS_Y))

    internal fun center(): PointF {
        val p = floatArrayOf(getWidth() / 2f, getHeight() / 2f)
        matrix.mapPoints(p)
        return PointF(p[0], p[1])
    }

    /** Whether the view point (x, y) lies on the sticker. */
    internal fun contains(x: Float, y: Float): Boolean {
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val p = floatArrayOf(x, y)
        inverse.mapPoints(p)
        return p[0] >= 0 && p[1] >= 0 && p[0] <= getWidth() && p[1] <= getHeight()
    }

    /** The four corners in view coordinates: left-top, right-top, left-bottom, right-bottom. */
    internal fun corners(): FloatArray {
        val w = getWidth().toFloat()
        val h = getHeight().toFloat()
        val p = floatArrayOf(0f, 0f, w, 0f, 0f, h, w, h)
        matrix.mapPoints(p)
        return p
    }
}
