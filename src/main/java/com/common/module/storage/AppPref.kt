package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide preferences, set up once by [initialize] from the Application.
 */
class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_app_pref", Context.MODE_PRIVATE)

    fun setValue(key: String, value: String) = sharedPreferences.edit().putString(key, value).apply()

    fun setValue(key: String, value: Boolean) = sharedPreferences.edit().putBoolean(key, value).apply()

    companion object {
        private var appPref: AppPref? = null

        fun initialize(context: Context) {
            appPref = AppPref(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppPref =
            appPref ?: throw IllegalStateException("AppPref.initialize was not called")
    }
}
