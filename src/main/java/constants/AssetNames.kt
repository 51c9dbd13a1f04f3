package constants

/** Drawable names offered in the editor's sticker and background sheets, in sheet order. */
class AssetNames {
    fun getStickerNames(): Array<String> = Array(6) { "sticker_${it + 1}" }

    fun getBackgroundNames(): Array<String> = Array(6) { "bg_${it + 1}" }
}
