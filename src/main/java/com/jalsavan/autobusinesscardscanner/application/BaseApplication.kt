/*
 * Sets up shared preferences, window dimensions and a stored native-ad code when the process
 * starts, then observes the whole process lifecycle. When the process stops while launched is
 * false, it marks BaseActivity as being in the background. The companion holds the global instance
 * and an app-open flag that other code, such as the push service, reads.
 */
package com.jalsavan.autobusinesscardscanner.application

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions

import com.jalsavan.autobusinesscardscanner.activities.BaseActivity

import app.ads.launched

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {

    companion object {
        lateinit var instance: BaseApplication

        /**
         * Starts as true and changes only through setAppOpen.
         */
        private var appOpen = true

        val isAppOpen: Boolean
            get() = appOpen

        fun setAppOpen(isOpen: Boolean) {
            appOpen = isOpen
        }

    }

    // Seconds since the epoch, or a random id if that fails
    fun generateId(): Int {
        // Dividing by 1000 turns milliseconds into seconds. For example, 1,700,000,000,123 ms
        // gives 1,700,000,000, which is below Int.MAX_VALUE, so the modulo leaves it as is. The
        // fallback falls in 10..9008.
        return try {
            (Date().time / 1000L % Int.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            Random().nextInt(8999) + 10
        }
    }

    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        when (event) {
            // The background flag is set only while launched is false.
            Lifecycle.Event.ON_STOP ->

                if (!launched) {
                    BaseActivity.setAppInBackground(true)
                }
            else -> {
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)
        AppPref.initialize(this)
        setBaseWindowDimensions(this)
        AppPref.getInstance().setValue("NATIVE_ADS_CODE", "YOUR_NATIVE_AD_UNIT_ID")
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }
}
