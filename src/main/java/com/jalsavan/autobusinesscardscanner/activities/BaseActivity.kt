package com.jalsavan.autobusinesscardscanner.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ads.AdConfig
import app.ads.writeAdData
import billing.BillingStandIn
import callbacks.CompletionCallback
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.retrofit.ApiInterface
import com.jalsavan.autobusinesscardscanner.datalayers.serverad.OnAdLoaded
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base of every screen: sets the content from [getLayoutId], initialises the ad SDK, reads the
 * purchase state and then calls [getPresenter]'s onComplete.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var initStarted = false

    abstract fun getLayoutId(): Int?

    abstract fun getPresenter(): CompletionCallback?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
        finishInit()
    }

    /** Starts the base setup once: ad SDK, purchase state, then onComplete. */
    protected fun finishInit() {
        if (initStarted) return
        initStarted = true
        MobileAds.initialize(this) {
            handlePurchaseState()
            notifyComplete()
        }
    }

    private fun notifyComplete() {
        if (!isFinishing && !isDestroyed) getPresenter()?.onComplete()
    }

    override fun onResume() {
        super.onResume()
        // Back from the background (not from a screen this app opened): the app-open ad slot.
        if (inBackground && !externalOpen) AdConfig.showInterstitialAd(this)
        inBackground = false
    }

    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (requestCode >= 0) externalOpen = true
        super.startActivityForResult(intent, requestCode, options)
    }

    fun showMessage(message: String, isLong: Boolean = false) =
        Toast.makeText(this, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    fun launchActivity(
        intent: Intent,
        isFinish: Boolean = false,
        showAdStrategy: Boolean = false,
        animateRightToLeft: Boolean = false,
        withAnimation: Boolean = false
    ) {
        if (showAdStrategy) AdConfig.showInterstitialAd(this)
        startActivity(intent)
        if (animateRightToLeft) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        else if (withAnimation) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        if (isFinish) finish()
    }

    protected fun cameraPermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

    protected fun cameraRequestCode(): Int = 1212

    /** While busy the screen takes no touches. */
    protected fun setBusy(busy: Boolean) {
        if (busy) window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * Fetches the ad config: stores its JSON for DemoActivity and its isStatusChanged, then calls
     * [OnAdLoaded.adLoad] and onComplete. A failed fetch (offline) keeps the last data.
     */
    fun requestAd(listener: OnAdLoaded) {
        val main = Handler(Looper.getMainLooper())
        Retrofit.Builder().baseUrl(getString(R.string.server_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { main.post(it) }
            .build().create(ApiInterface::class.java)
            .getServerAdsUsingAppKey(packageName)
            .enqueue(object : Callback<AdDataResponse> {
                override fun onResponse(call: Call<AdDataResponse>, response: Response<AdDataResponse>) {
                    val data = response.body()
                    if (data != null) {
                        writeAdData(Gson().toJson(data))
                        AppPref.getInstance().setValue("isStatusChanged", data.isStatusChanged)
                    }
                    done(data != null)
                }

                override fun onFailure(call: Call<AdDataResponse>, t: Throwable) = done(false)

                private fun done(loaded: Boolean) {
                    listener.adLoad(loaded)
                    notifyComplete()
                }
            })
    }

    fun startPurchaseFlow() {
        BillingStandIn.launchPurchase(this) {
            handlePurchaseState()
            notifyComplete()
        }
    }

    /** Records the billing answer: REMOVE_ADS_KEY when paid, IS_PURCHASE_PENDING when pending. */
    fun handlePurchaseState() {
        val state = BillingStandIn.purchaseState()
        AppPref.getInstance().setValue("REMOVE_ADS_KEY", state == BillingStandIn.State.PAID)
        AppPref.getInstance().setValue("IS_PURCHASE_PENDING", state == BillingStandIn.State.PENDING)
    }

    companion object {
        private var externalOpen = false
        private var inBackground = false

        /** Cleared when a screen this app opened has returned its result. */
        @JvmStatic
        fun setExternalScreenOpen(open: Boolean) {
            externalOpen = open
        }

        @JvmStatic
        fun setAppInBackground(isInBackground: Boolean) {
            inBackground = isInBackground
        }
    }
}
