package adapter

/** Tap on a page of the card images pager, by position. */
interface PageSelectListener {
    fun onPageSelect(position: Int)
}
