package callbacks

/** Text entered in the text dialog. */
interface TextChangeListener {
    fun onTextChanged(text: String?)
}
