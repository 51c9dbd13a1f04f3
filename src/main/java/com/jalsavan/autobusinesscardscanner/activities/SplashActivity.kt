/*
 * Runs the launch screen: it may call handlePurchaseState, records the install source, then starts
 * a countdown that races an interstitial ad load. Whichever finishes first, the timer or a load
 * callback, calls proceedToNextScreen, which opens MainActivity or DemoActivity, shows any loaded
 * ad and finishes this screen. When online with ads disabled and not removed, the countdown waits
 * for onComplete instead. Two flags guard the flow: one makes navigation run once, the other lets
 * onStop and back presses end the process before navigation is done.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Process
import androidx.appcompat.widget.AppCompatTextView
import app.ads.AdConfig
import app.ads.launched
import app.ads.isInstalledFromStore
import app.ads.isNetworkConnected
import app.ids.ViewIds
import callbacks.CompletionCallback
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.jalsavan.autobusinesscardscanner.R
import kotlin.system.exitProcess

class SplashActivity : BaseActivity(), CompletionCallback {

    /**
     * Set only by a successful load and cleared on failure or once shown, so an ad is shown at
     * most once.
     */
    private var interstitialAd: InterstitialAd? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set at the start of proceedToNextScreen so the timer and both load callbacks navigate only
     * once; navigationFinished is set only after the next screen is launched and is what onStop
     * and onBackPressed check.
     */
    private var navigationStarted = false
    private var navigationFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
// Handle purchase state when ads are removed or a purchase is pending
        if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
        ) {
            if ((AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false))
            ) {
                handlePurchaseState()
            }
        } else {
            handlePurchaseState()
        }
// Store installation info
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())
        // Offline no ad can load, so the countdown starts at once and configureDelay cuts the
        // delay to 3000 ms.
        if (!isNetworkConnected) {
            startCountdown()
            return
        }
        // Online, the countdown starts here only if ads are enabled or removed; otherwise it waits
        // for onComplete.
        if (AdConfig.isAdsEnabled() || AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            )
        ) {
            startCountdown()
        }
    }

    private fun exitApp() {
        moveTaskToBack(true)
        finish()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun getPresenter(): CompletionCallback = this

    override fun onComplete() {
        startCountdown()
    }

    private fun startCountdown() {
        // Nothing starts while the layout has no version label.
        if (this.findViewById<AppCompatTextView>(ViewIds.tvVersion) == null) {
            return
        }
        setBusy(false)
        showVersionLabel()
        // The load is asynchronous, so its callbacks run after countDownTimer is assigned below
        // and can cancel it.
        loadInterstitialAd()
        configureDelay()
        countDownTimer =
            object : CountDownTimer(splashDelayMillis.toLong(), 1000) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    proceedToNextScreen()
                }
            }.start()
    }

    private fun cancelCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    private fun loadInterstitialAd() {
        if (!AdConfig.isAdsEnabled()) {
            return
        }
        val adRequest =
            AdRequest.Builder().build()

        InterstitialAd.load(
            this,
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    setAdCallbacks()
                    cancelCountdown()
                    proceedToNextScreen()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    cancelCountdown()
                    proceedToNextScreen()
                }
            },
        )
    }

    private var splashDelayMillis = 0

    /**
     * Example: a store install, online, with ads not removed waits 15_000 ms; removed ads, no
     * network or another install source each drop it to 3000 ms.
     */
    private fun configureDelay() {
        splashDelayMillis = if (AppPref.getInstance().sharedPreferences.getBoolean(
                "REMOVE_ADS_KEY",
                false
            )
        ) {
            3000
        } else {
            15_000
        }
        if (!isNetworkConnected) {
            splashDelayMillis = 3000
        }
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            splashDelayMillis = 3000
        }
    }

    private fun proceedToNextScreen() {
        if (navigationStarted) {
            return
        }
        navigationStarted = true
        // Only offline with isStatusChanged true goes to DemoActivity; every other case opens
        // MainActivity.
        if (isNetworkConnected || !AppPref.getInstance().sharedPreferences.getBoolean(
                "isStatusChanged",
                false
            )
        ) {
            launchActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, DemoActivity::class.java))
            finish()
        }

        if (AdConfig.isAdsEnabled()) {
            // Shown after the next screen is launched; the null-safe call skips it when the load
            // failed or the timer won.
            interstitialAd?.show(this)
        }

        navigationFinished = true
        finish()
    }

    private fun showVersionLabel() {
        val versionLabel = findViewById<AppCompatTextView>(ViewIds.tvVersion)
        if (versionLabel != null) {
            versionLabel.text = getString(R.string.version) + "1.0.3"
        }
    }

    /**
     * launched is true only while a full-screen ad is on screen.
     */
    fun setAdCallbacks() {
        interstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    launched = false
                }

                override fun onAdFailedToShowFullScreenContent(
                    error: AdError,
                ) {
                    launched = false
                }

                override fun onAdShowedFullScreenContent() {
                    launched = true
                    interstitialAd = null
                }
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!navigationFinished) {
            exitApp()
        }
        super.onBackPressed()
    }

    override fun onResume() {
        setBusy(false)
        super.onResume()
    }

    override fun onStop() {
        // Leaving before navigation ends, for example via Home, kills the whole process.
        if (!navigationFinished) {
            exitApp()
        }
        super.onStop()
    }
}
