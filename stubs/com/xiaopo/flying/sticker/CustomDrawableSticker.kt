// Stand-in for the sticker view library: a drawable sticker that remembers its drawable name/path and colour.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable

class CustomDrawableSticker(
    val drawable: Drawable?,
    private val path: String?,
    private val resource: Boolean,
    private var width: Int,
    private var height: Int
) : Sticker() {
    private var colorCode: String? = null

    fun setColorCode(code: String?) {
        colorCode = code
    }

    override fun setRelativeSticker(sticker: Sticker?): CustomDrawableSticker {
        super.setRelativeSticker(sticker)
        return this
    }

    internal fun setSize(w: Int, h: Int) {
        width = w
        height = h
    }

    internal fun colorCode(): String? = colorCode
    internal fun path(): String? = path
    internal fun isResource(): Boolean = resource

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    override fun draw(canvas: Canvas) {
        val d = drawable ?: return
        canvas.save()
        canvas.concat(matrix)
        d.setBounds(0, 0, width, height)
        d.alpha = alphaValue
        d.draw(canvas)
        canvas.restore()
    }
}
