/*
 * Shows the settings screen, with a toolbar back icon, a banner ad area and rows for update check,
 * licenses, privacy policy, consent, rating, sharing and an ad-free purchase. onCreate calls init,
 * which sets up the toolbar, hides rows based on stored preference flags, loads the banner and
 * then wires the rows to onClick. onClick routes each tap by view id, and rows that need the
 * network show an internet dialog when offline. The activity is its own CompletionCallback through
 * getPresenter, so onComplete re-reads the ads state and the purchase flags to refresh the banner
 * and rows.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import callbacks.CompletionCallback
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.R
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import app.ads.AdConfig
import app.ads.isNetworkConnected
import app.ads.openPlayStoreListing
import app.ads.shareText
import app.ads.showBuyAdFreePending
import app.ads.showInternetConnectionDialog
import app.ads.showUpdateCheckDialog
import app.ids.ViewIds

class SettingActivity : BaseActivity(), CompletionCallback, View.OnClickListener {

    /**
     * The back icon and every row share this one listener, so any new row also needs a branch in
     * onClick.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llCheckUpdate)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llLicenses)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llPrivacy)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llConsent)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llRateApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llShareApp)?.setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llInApp)?.setOnClickListener(this)
    }

    /**
     * The consent row stays visible only when REMOVE_ADS_KEY is false, IS_FROM_PLAY_STORE is true
     * and EEA_USER is true. For example, a Play Store user outside the EEA who still sees ads
     * keeps the in-app row but loses the consent row. Missing keys read as false, so on a fresh
     * install both rows are hidden.
     */
    private fun init() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.isVisible = true
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.settings)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)

        // Consent and in-app rows are only offered on Play Store installs that still show ads
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false) ||
            !AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<LinearLayout>(ViewIds.llConsent)?.isVisible = false
            findViewById<LinearLayout>(ViewIds.llInApp)?.isVisible = false
        }

        // This runs after the block above, so it can only hide the consent row and never shows it
        // again.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)) findViewById<LinearLayout>(ViewIds.llConsent)?.isVisible = false

        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        setClickListeners()
    }

    private fun openLicenses() = launchActivity(Intent(this, LicenseDetailActivity::class.java))

    private fun openPrivacyPolicy() = startActivity(Intent(this, PrivacyPolicyActivity::class.java).apply { putExtra("url", "http://privacy.example:8081/consent/policy/app") })

    private fun onRateAppClicked(activity: SettingActivity, view: View) = activity.openPlayStoreListing()

    private fun onBuyAdFreeClicked(activity: SettingActivity, view: View) = activity.startPurchaseFlow()

    /**
     * Any returning result clears the external-screen flag in BaseActivity, whatever the request
     * or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setExternalScreenOpen(false)
    }

    override fun getLayoutId(): Int? = R.layout.activity_settings

    /**
     * Dispatches on the clicked view's id. A null view or an id with no branch does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> onBackPressed()

            R.id.llCheckUpdate -> showUpdateCheckDialog()

            R.id.llLicenses -> openLicenses()

            R.id.llShareApp -> shareText(getString(R.string.share_app_message))

            R.id.llPrivacy -> {
                if (isNetworkConnected) {
                    openPrivacyPolicy()
                } else {
                    showInternetConnectionDialog()
                }
            }

            // When online, a tap starts the purchase flow while ads are still on. If
            // REMOVE_ADS_KEY is already true, the row is hidden instead.
            R.id.llConsent -> {
                if (isNetworkConnected) {
                    if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
                        startPurchaseFlow()
                    } else {
                        findViewById<LinearLayout>(ViewIds.llConsent)?.isVisible = false
                    }
                } else {
                    showInternetConnectionDialog()
                }
            }

            // The dialog's callback receives the tapped view, but only the activity is used to
            // open the store listing.
            R.id.llRateApp -> showRateAppDialog { view -> onRateAppClicked(this, view) }

            R.id.llInApp -> {
                if (isNetworkConnected) {
                    showDialogBuyAdFree { view -> onBuyAdFreeClicked(this, view) }
                } else {
                    showInternetConnectionDialog()
                }
            }
        }
    }

    /**
     * Runs when the presenter reports completion. With ads disabled, both the banner container and
     * the consent row are hidden. The in-app row is hidden once ads are removed, and a pending
     * purchase shows its notice.
     */
    override fun onComplete() {
        if (AdConfig.isAdsEnabled()) {
            AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        } else {
            findViewById<RelativeLayout>(ViewIds.rlAds)?.isVisible = false
            findViewById<LinearLayout>(ViewIds.llConsent)?.isVisible = false
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) findViewById<LinearLayout>(ViewIds.llInApp)?.isVisible = false

        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) showBuyAdFreePending(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Returning this makes the activity receive its own onComplete calls.
     */
    override fun getPresenter(): CompletionCallback = this
}
