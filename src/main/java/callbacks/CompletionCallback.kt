package callbacks

/** Told once the screen's base setup (ads, purchase state) is done. */
interface CompletionCallback {
    fun onComplete()
}
