package com.jalsavan.autobusinesscardscanner.activities

import app.ids.ViewIds

import com.xiaopo.flying.sticker.StickerView

import callbacks.TextChangeListener

import com.xiaopo.flying.sticker.CustomDrawableSticker

class TextInputCallback(
    private val addNew: Boolean,
    private val screen: EditCardScreen
) : TextChangeListener {
    /**
     * Adds the text as a new sticker, or puts it on the current sticker
     * unless that one is an image sticker.
     *
     * @param text Text
     */
    override fun onTextChanged(text: String?) {
        // Null text is ignored, so no sticker is added or changed.
        if (text == null) {
            return
        }
        if (addNew) {
            EditCardScreen.addTextStickerFor(screen, text)
        } else {
            val current = screen.findViewById<StickerView>(ViewIds.stickerView).currentSticker

            // Nothing happens when no sticker is selected or the selected one is an image. The
            // change is recorded only after the sticker was updated.
            if (current != null && current !is CustomDrawableSticker) {
                screen.findViewById<StickerView>(ViewIds.stickerView).setCurrentStickerText(text)
                EditCardScreen.recordStickerChangeFor(screen, current, false)
            }
        }
    }
}
