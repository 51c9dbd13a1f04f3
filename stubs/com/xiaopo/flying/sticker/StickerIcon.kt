// Stand-in for the sticker view library: the control icon drawn at a corner of the selected sticker.
package com.xiaopo.flying.sticker

import android.graphics.Canvas
import android.graphics.drawable.Drawable

class StickerIcon(private val drawable: Drawable?, val gravity: Int, val name: String?) {
    internal var event: ZoomIconEvent? = null
    internal var radius = 30f
    internal var x = 0f
    internal var y = 0f

    fun setIconEvent(iconEvent: ZoomIconEvent?) {
        event = iconEvent
    }

    fun setIconRadius(r: Float) {
        radius = r
    }

    internal fun draw(canvas: Canvas) {
        val d = drawable ?: return
        d.setBounds((x - radius).toInt(), (y - radius).toInt(), (x + radius).toInt(), (y + radius).toInt())
        d.draw(canvas)
    }

    internal fun hit(px: Float, py: Float): Boolean =
        (px - x) * (px - x) + (py - y) * (py - y) <= radius * radius * 2
}
