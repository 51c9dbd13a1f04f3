package callbacks

/** Click on a list item, by position. */
interface RecyclerClickListener {
    fun onItemClick(position: Int)
}
