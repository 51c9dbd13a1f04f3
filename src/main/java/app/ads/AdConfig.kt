package app.ads

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Banner and interstitial ads. A banner container stays hidden until a banner has loaded; an
 * interstitial is shown only if one has loaded, so nothing here waits for an ad.
 */
object AdConfig {
    private var interstitialAd: InterstitialAd? = null

    /** Ads apply unless the remove-ads purchase is recorded. */
    fun isAdsEnabled(): Boolean =
        !AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

    fun loadBannerAd(activity: Activity, container: ViewGroup?) {
        hideBanner(activity, container)
        if (container == null || !isAdsEnabled()) return
        val adView = AdView(activity).apply { adUnitId = "YOUR_BANNER_AD_UNIT_ID" }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                container.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                container.removeView(adView)
            }
        }
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun hideBanner(activity: Activity, container: ViewGroup?) {
        container?.removeAllViews()
        container?.visibility = View.GONE
    }

    fun loadInterstitialAd(activity: Activity) {
        if (!isAdsEnabled() || interstitialAd != null) return
        InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
    }

    /** Shows a loaded interstitial once; without one it only asks for the next. */
    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd ?: return loadInterstitialAd(activity)
        interstitialAd = null
        if (isAdsEnabled()) ad.show(activity)
    }
}
