package prefs

import com.common.module.storage.AppPref

/** Stores plain string values in the app preferences. */
object PrefsHelper {
    fun put(key: String, value: String) = AppPref.getInstance().setValue(key, value)
}
