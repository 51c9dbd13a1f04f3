// Stand-in for the sticker view library: the zoom icon event; dragging the icon zooms and rotates the current sticker.
package com.xiaopo.flying.sticker

import android.view.MotionEvent

class ZoomIconEvent {
    fun onActionDown(view: StickerView, event: MotionEvent) {
        view.startIconZoom(event.x, event.y)
    }

    fun onActionMove(view: StickerView, event: MotionEvent) {
        view.iconZoom(event.x, event.y)
    }

    fun onActionUp(view: StickerView, event: MotionEvent) {
        view.finishIconZoom()
    }
}
