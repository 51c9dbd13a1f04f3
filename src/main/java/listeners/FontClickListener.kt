package listeners

/** Click on a font in the font list, by position. */
fun interface FontClickListener {
    fun onFontClick(position: Int)
}
