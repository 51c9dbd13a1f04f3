package logging

import android.util.Log

/** Debug logging for the app. */
object AppLogger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
