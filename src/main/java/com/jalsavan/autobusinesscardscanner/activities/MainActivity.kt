package com.jalsavan.autobusinesscardscanner.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import callbacks.CompletionCallback
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.serverad.OnAdLoaded
import com.jalsavan.autobusinesscardscanner.notification.workmanager.NotificationWorkStart
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import app.ads.AdConfig
import app.ads.showBuyAdFreePending
import app.ads.showInternetConnectionDialog
import app.ads.showUpdateAvailableDialog
import app.ads.PermissionUtils
import app.ads.getMinutesUntilWindowEnd
import app.ads.isNetworkConnected
import app.ads.openAppSettings
import app.ads.openPlayStoreListing
import app.ids.ViewIds
import prefs.PrefsHelper
import versioncheck.VersionCheckListener
import versioncheck.VersionChecker
import java.util.concurrent.TimeUnit

/**
 * Main activity of the application.
 * Handles business card scanning, navigation, and app version checking.
 */
internal class MainActivity : BaseActivity(), CompletionCallback,
    OnAdLoaded, View.OnClickListener {

    /** Flag indicating whether the activity was opened from the demo screen */
    private var isFromDemo: Boolean = false

    /**
     * Required notification permissions for devices running Android 13 (API 33) or higher.
     */
    private val notificationPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS exists only from API 33, so older devices get an empty array.
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf()
        }

    /**
     * Returns the presenter/callback for this activity.
     *
     * @return [CompletionCallback] instance used for activity completion events
     */
    override fun getPresenter(): CompletionCallback = this

    /**
     * Provides the layout resource ID for this activity.
     *
     * @return layout ID
     */
    override fun getLayoutId(): Int? = R.layout.activity_main

    /**
     * Starts the OneTimeWorkRequest for NotificationWorkStart
     * with an initial delay given in minutes.
     */
    private fun scheduleNotificationWork() {
        // A new one-time request is enqueued on every onCreate, so recreating the activity adds
        // another request. The delay is whole minutes from getMinutesUntilWindowEnd.
        val notificationWorkRequest = OneTimeWorkRequestBuilder<NotificationWorkStart>()
            .setInitialDelay(getMinutesUntilWindowEnd(), TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(applicationContext).enqueue(notificationWorkRequest)
    }

    /**
     * Initializes the activity: sets listeners, toolbar, schedules notifications,
     * checks Play Store version, and initializes ads.
     */
    private fun init() {
        requestNotificationPermission()
        // This must stay before initAds(): adLoad() reads isFromDemo, so the flag has to be set
        // before any ad callback can arrive. Only the extra's presence counts, not its value.
        isFromDemo = intent.hasExtra("comeFromDemo")
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        checkPlayStoreVersion()
        initAds()
        checkPendingPurchase()
    }

    /**
     * Requests notification permissions from the user if they are not already granted.
     */
    private fun requestNotificationPermission() {
        if (!PermissionUtils.hasPermissions(this, notificationPermissions)) {
            PermissionUtils.requestPermissions(
                this,
                notificationPermissions,
                111
            )
        }
    }

    /**
     * Checks the installed app version against the Play Store version.
     * Shows an update dialog if the check reports a published version.
     */
    private fun checkPlayStoreVersion() {
        val versionChecker = VersionChecker(this)
        val pInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        versionChecker.checkVersion(pInfo!!, object : VersionCheckListener {
            override fun onVersionCheck(
                packageInfo: PackageInfo,
                playStoreVersion: String?,
                playStoreDate: String?,
                isPublish: Boolean
            ) {
                // The values are stored as strings, and isPublish as "true" or "false".
                PrefsHelper.put("playStoreVersion", playStoreVersion!!)
                PrefsHelper.put("playStoreDate", playStoreDate!!)
                PrefsHelper.put("isPublish", isPublish.toString())

                if (isPublish) {
                    this@MainActivity.showUpdateAvailableDialog(
                        newAppVersion = playStoreVersion
                    ) {
                        this@MainActivity.openPlayStoreListing()
                        // The activity finishes after the store listing is opened from the update
                        // dialog.
                        finish()
                    }
                }

            }
        })
    }

    /**
     * Checks camera permission and opens the camera scanner if granted.
     */
    private fun checkCameraPermissionAndScan() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions())) {
            openCameraScreen()
        } else {
            // The answer arrives in onRequestPermissionsResult, which routes cameraRequestCode
            // back through requestCameraPermission.
            PermissionUtils.requestPermissions(this, cameraPermissions(), cameraRequestCode())
        }
    }

    /**
     * Initializes ads.
     */
    private fun initAds() {
        loadAds()
    }

    /**
     * Compares the space left in the root layout (minus content and toolbar)
     * with the rectangle banner height and picks the banner call accordingly.
     */
    private fun updateBannerVisibility() {
        val contentLayout: ConstraintLayout = findViewById(ViewIds.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes it run once per call. Every onResume and
                // onComplete adds a fresh listener, so removing it keeps them from piling up.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val rootHeight = findViewById<RelativeLayout>(ViewIds.rootLayout).height
                val topLayoutHeight = findViewById<Toolbar>(ViewIds.toolbar).height
                val contentHeight = contentLayout.height
                // This is the height left for the banner, e.g. a 1920 px root minus a 1400 px
                // content layout minus a 168 px toolbar leaves 352 px. The banner is shown only if
                // that is strictly greater than rectangleBannerHeight.
                val availableHeight = rootHeight - contentHeight - topLayoutHeight
                val rectangleBannerHeight = resources.getDimensionPixelSize(R.dimen.rectangleBannerHeight)
                if (availableHeight > rectangleBannerHeight) {
                    AdConfig.loadBannerAd(this@MainActivity, findViewById<RelativeLayout>(ViewIds.adContainer))

                } else {
                    AdConfig.hideBanner(this@MainActivity, findViewById<RelativeLayout>(ViewIds.adContainer))
                }
            }
        })
    }

    /**
     * Opens the camera screen if the camera permission is granted,
     * otherwise shows a rationale dialog. Opens app settings if the
     * rationale should no longer be shown.
     */
    private fun requestCameraPermission() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions())) {
            openCameraScreen()
        } else {
            val rationale = getString(R.string.camera_permission_description)
            // Inside onAllow, if shouldShowRationale is false the system dialog is not offered, so
            // app settings is opened instead. Its result comes back through onActivityResult with
            // cameraRequestCode.
            PermissionUtils.showPermissionDialog(this,
                message = rationale,
                rationaleMessage = "",
                onAllow = {
                    if (!PermissionUtils.shouldShowRationale(this,
                            cameraPermissions())
                    ) openAppSettings(
                        cameraRequestCode()
                    )
                    else
                        PermissionUtils.requestPermissions(this, cameraPermissions(), cameraRequestCode())
                },
                onCancel = { showMessage(getString(R.string.permission_denied_msg), true) }
            )
        }
    }

    /**
     * Opens the CameraActivity for scanning business cards.
     */
    private fun openCameraScreen() {
        launchActivity(
            Intent(this@MainActivity, CameraActivity::class.java).putExtra(
                "from",
                MainActivity::class.java.simpleName
            )
        )
    }

    /**
     * Configures the toolbar icons and visibility.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(ViewIds.inAppButton)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.endButton)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.rateButton)?.visibility = View.VISIBLE
    }

    /**
     * Opens the Settings screen.
     */
    private fun openSettingsScreen() {
        launchActivity(Intent(this@MainActivity, SettingActivity::class.java))
    }

    /**
     * Sets click listeners for various UI components in MainActivity.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.rateButton)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.endButton)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.inAppButton)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.scanButton)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.createButton)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.groupButton)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.myWorkButton)?.setOnClickListener(this)
    }

    /**
     * Handles the Remove Ads button click. Shows the ad-free purchase dialog
     * if the network is connected, otherwise the connection dialog.
     */
    private fun onRemoveAdsClicked() {
        // The purchase flow starts only from the dialog's confirm callback. Without a network only
        // the connection dialog is shown.
        if (isNetworkConnected) showDialogBuyAdFree {
            startPurchaseFlow()
        }
        else showInternetConnectionDialog()
    }

    /**
     * Requests ads for this activity.
     */
    private fun loadAds() {
        requestAd(this)
    }

    /**
     * Checks if an in-app purchase is pending.
     * Shows a dialog if there is a pending purchase.
     */
    private fun checkPendingPurchase() {
        // A missing key reads as false, so no pending dialog is shown.
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreePending(this)
        }
    }



    /**
     * Callback triggered when the ad has loaded.
     * Redirects to DemoActivity if required.
     *
     * @param isAdLoaded true if the ad has successfully loaded.
     */
    override fun adLoad(isAdLoaded: Boolean) {
        // isAdLoaded is never read. Only the demo flag and the isStatusChanged preference decide
        // whether to redirect.
        if (!isFromDemo) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                // Redirect to DemoActivity
                startActivity(Intent(this@MainActivity, DemoActivity::class.java))
                // Finishing keeps MainActivity off the back stack behind DemoActivity.
                finish()
            }
        }
    }

    /**
     * Handles results from started activities and re-checks the camera
     * permission for the camera request code.
     *
     * @param requestCode the request code passed when starting the activity.
     * @param resultCode  the result code returned from the activity.
     * @param data        the [Intent] containing the result data.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This is cleared whenever any started activity returns a result, not only for the camera
        // request.
        BaseActivity.setExternalScreenOpen(false)
        // Returning from app settings re-runs requestCameraPermission. The camera opens if
        // permission is now granted, otherwise the rationale is shown again.
        if (requestCode == cameraRequestCode())
            requestCameraPermission()
    }

    /**
     * Overrides the default back press to open the custom exit activity.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so back press never finishes this activity directly. ExitActivity
        // is launched instead.
        launchActivity(
            Intent(this@MainActivity, ExitActivity::class.java)

        )
    }

    /**
     * Handles click events for UI controls in the activity.
     *
     * @param view the clicked [View].
     */
    override fun onClick(view: View?) {
        // The branches match on R.id values. A view registered in setClickListeners whose id is
        // not listed here does nothing when clicked.
        when (view?.id) {
            R.id.ivInApp -> onRemoveAdsClicked()
            R.id.ivRateHome -> showRateAppDialog {
                openPlayStoreListing()
            }
            R.id.ivEnd -> openSettingsScreen()
            R.id.tvScan -> checkCameraPermissionAndScan()
            R.id.tvCreate -> launchActivity(
                Intent(this@MainActivity, CreateCardDetailsScreen::class.java).putExtra(
                    "from",
                    MainActivity::class.java.simpleName
                )
            )

            R.id.tvGroup -> launchActivity(
                Intent(this@MainActivity, TemplatesActivity::class.java)
            )

            R.id.tvMyWork -> launchActivity(
                Intent(this@MainActivity, MyWorkActivity::class.java)
            )
        }
    }

    /**
     * Called when the completion callback fires. Updates ads visibility,
     * UI components based on purchase status, and checks pending purchases.
     */
    override fun onComplete() {
        // Show or hide the banner area
        if (AdConfig.isAdsEnabled()) {
            updateBannerVisibility()
        } else {
            // When banners are off, the container is removed from layout entirely rather than
            // measured.
            findViewById<RelativeLayout>(ViewIds.adContainer)?.visibility = View.GONE
        }

        // REMOVE_ADS_KEY set means the in-app button is hidden and the ad-free animation is shown.
        // This mirrors onResume.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView>(ViewIds.inAppButton)?.visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.adFreeAnimation).visibility = View.VISIBLE
        } else {
            findViewById<LottieAnimationView>(ViewIds.adFreeAnimation).visibility = View.GONE
        }
        // The pending-purchase check also runs in init(), so the dialog can show at both points.
        checkPendingPurchase()


    }

    /**
     * Called when the activity is first created. Initializes the activity
     *
     * @param savedInstanceState the previously saved instance state, or `null` if none exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Handles permission request results.
     *
     * @param requestCode  the request code for the permission request.
     * @param permissions  the permissions requested.
     * @param grantResults the result codes for each permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the system dialog, requestCameraPermission either opens the camera or shows the
        // rationale again. Results for the notification request code 111 are not handled here.
        if (requestCode == cameraRequestCode())
            requestCameraPermission()
    }

    /**
     * Called when the activity is resumed. Updates the banner area and
     * the visibility of the in-app and ad-free views.
     */

    override fun onResume() {
        // Show or hide the banner area
        if (AdConfig.isAdsEnabled()) {
            // The banner decision is made on each resume, after layout, through a one-shot global
            // layout listener.
            updateBannerVisibility()
        } else {
            findViewById<RelativeLayout>(ViewIds.adContainer)?.visibility = View.GONE
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<AppCompatImageView>(ViewIds.inAppButton)?.visibility = View.GONE
            findViewById<LottieAnimationView>(ViewIds.adFreeAnimation).visibility = View.VISIBLE
        } else {
            findViewById<LottieAnimationView>(ViewIds.adFreeAnimation).visibility = View.GONE
        }
        // This runs after the REMOVE_ADS_KEY check, so the in-app button is hidden if either ads
        // are removed or IS_FROM_PLAY_STORE is not true. That overrides the VISIBLE set in
        // setUpToolbar.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<AppCompatImageView>(ViewIds.inAppButton)
                ?.visibility = View.GONE
        }
        super.onResume()
    }
}
