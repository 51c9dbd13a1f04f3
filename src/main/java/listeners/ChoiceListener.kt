package listeners

/** One value picked from a choice dialog. */
interface ChoiceListener {
    fun onChoice(value: String)
}
