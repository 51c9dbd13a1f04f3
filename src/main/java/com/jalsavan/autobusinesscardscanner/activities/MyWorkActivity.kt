/*
 * Lists the user's saved cards from the local database and lets them pick several to delete or
 * mark as favourite, and opens the camera flow for new cards. A load runs as startJobToGetCards,
 * then fetchCardsDataAndDisplay, then getCardData, moving between IO and Main so database reads
 * stay off the UI thread and view changes stay on it. The selection, the card DAO, the coroutine
 * scope and the load and refresh jobs live in BaseCardListActivity and are shared by loading,
 * deleting and favouriting. A camera result with data is passed on to CardDetailsActivity, and
 * this screen then finishes.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import callbacks.CompletionCallback
import com.common.module.view.CustomRecyclerView
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable
import app.ids.ViewIds
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads.AdConfig
import app.ads.showDeleteCardConfirmation
import app.ads.PermissionUtils
import app.ads.openAppSettings

class MyWorkActivity : BaseCardListActivity(), View.OnClickListener,
    CompletionCallback {

    /**
     * Request code for the favourites screen; onActivityResult reloads the list only when that
     * screen returns RESULT_OK.
     */
    private val favouritesRequestCode = 2882

    override fun getSourceScreen(): String = MyWorkActivity::class.java.simpleName

    override fun getPresenter(): CompletionCallback = this

    /**
     * The list is set up before startJobToGetCards, because the load later passes its results to
     * adapter.
     */
    private fun init() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(R.string.my_work)
        setupRecyclerView()
        setClickListeners()
        startJobToGetCards()
        attachSelectAllListener()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivCreate).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivFav).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvDelete).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvAddToFav).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setOnClickListener(this)
    }

    /**
     * After the query, the create icon is hidden and the adapter gets the cards. An empty result
     * shows the empty-card image and the create icon and hides the favourites icon; any cards
     * bring the favourites icon back.
     */
    private suspend fun fetchCardsDataAndDisplay() {
        // Launched on IO: the wait placeholder is set on the main thread.
        withContext(Dispatchers.Main) {
            findViewById<CustomRecyclerView>(ViewIds.rvCards).setEmptyData(
                "", getString(R.string.please_wait),
                true
            )
        }
        // The DAO is stored in the shared field here, and deleteCards and addAllToFavourites later
        // read it from there.
        businessCardDao = BusinessCardScannerDatabase.getInstance(this).businessCardDao()
        val cards: List<CardsTable>? = getCardData()
        withContext(Dispatchers.Main) {
            findViewById<AppCompatImageView>(ViewIds.ivCreate).visibility = View.GONE
            adapter?.updateCards(cards)
            // A null from getCardData and an empty list both take this branch, so either one shows
            // the empty state.
            if (cards.isNullOrEmpty()) {
                findViewById<AppCompatImageView>(ViewIds.ivFav).visibility = View.GONE
                findViewById<CustomRecyclerView>(ViewIds.rvCards).setEmptyData(
                    getString(R.string.no_card),
                    R.drawable.img_empty_card,
                    false
                )
                findViewById<AppCompatImageView>(ViewIds.ivCreate)
                    .visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageView>(ViewIds.ivFav)
                    .visibility = View.VISIBLE
            }
        }
    }

    /**
     * Yields null when businessCardDao has not been set.
     */
    private suspend fun getCardData(): List<CardsTable>? {
        return withContext(Dispatchers.IO) {
            businessCardDao?.getCardList()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The external-screen flag is cleared for every result, whatever its request code.
        BaseActivity.setExternalScreenOpen(false)
        // A cancelled result leaves the list as it is; only RESULT_OK starts a reload.
        if (requestCode == favouritesRequestCode || requestCode == 1983) {
            if (resultCode == RESULT_OK) {
                startJobToGetCards()
            }
        } else if (requestCode == cameraRequestCode()) {
            checkCameraPermission()
        } else if (requestCode == 1002 && resultCode == RESULT_OK && data != null) {
            val intent = Intent(this, CardDetailsActivity::class.java)
            intent.putExtras(data)
            intent.putExtra("from", MyWorkActivity::class.java.simpleName)
            launchActivity(intent, isFinish = true)
        }
    }

    /**
     * If the permission is missing, a dialog opens. Its positive action sends the user to app
     * settings when shouldShowRationale returns false, and asks for the permission again
     * otherwise. Its negative action shows the denied message.
     */
    private fun checkCameraPermission() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions())) {
            openCameraActivity()
        } else {
            PermissionUtils.showPermissionDialog(
                this,
                getString(R.string.camera_permission_description),
                "",
                {
                    if (!PermissionUtils.shouldShowRationale(this, cameraPermissions())) {
                        openAppSettings(cameraRequestCode())
                    } else {
                        PermissionUtils.requestPermissions(
                            this,
                            cameraPermissions(),
                            cameraRequestCode()
                        )
                    }
                }
            ) {
                showMessage(getString(R.string.permission_denied_msg), true)
            }
        }
    }

    /**
     * Back first clears any selection. With nothing selected, both jobs and the scope are
     * cancelled before leaving, so a pending load cannot update views after the screen closes.
     */
    override fun onBackPressed() {
        if (!selectedCards.isNullOrEmpty()) {
            clearSelection()
        } else {
            loadJob?.cancel()
            refreshJob?.cancel()
            scope.cancel()
            super.onBackPressed()
            AdConfig.showInterstitialAd(this)
        }
    }

    /**
     * Each selected card gets isFavourite = 1 and is saved, then the selection is cleared.
     * FavouritesActivity is opened without a request code, so its result never reaches the
     * favouritesRequestCode branch.
     */
    private fun addAllToFavourites() {
        selectedCards.forEach { card ->
            card.isFavourite = 1
            businessCardDao?.updateCard(card)
        }
        showMessage(getString(R.string.cards_added_to_favourites), true)
        clearSelection()
        launchActivity(Intent(this, FavouritesActivity::class.java))
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivCreate -> onCameraButtonClicked()
            R.id.ivFav -> openFavourites()
            R.id.tvDelete -> onDeleteClicked()
            R.id.tvAddToFav -> addAllToFavourites()
            // The label forwards its tap to the checkbox, so both go through the listener set by
            // attachSelectAllListener.
            R.id.tvSelectAll -> findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).performClick()
        }
    }

    /**
     * The outcome of the permission request arrives in onRequestPermissionsResult, which calls
     * checkCameraPermission.
     */
    private fun onCameraButtonClicked() {
        if (PermissionUtils.hasPermissions(this, cameraPermissions())) {
            openCameraActivity()
        } else {
            PermissionUtils.requestPermissions(this, cameraPermissions(), cameraRequestCode())
        }
    }

    private fun onDeleteClicked() {
        showDeleteCardConfirmation {
            // deleteCards reads selectedCards, so the selection is cleared only after the
            // deletes finish. Clearing it first would delete nothing.
            loadJob = scope.launch(Dispatchers.IO) {
                deleteCards()
                withContext(Dispatchers.Main) {
                    clearSelection()
                }
                // A new refresh coroutine starts after the deletes so the list shows what is left.
                startJobToGetCards()
            }
        }
    }

    /**
     * An open selection bar is cleared before the favourites screen starts.
     */
    private fun openFavourites() {
        if (findViewById<LinearLayout>(ViewIds.llSelectionBar).visibility == View.VISIBLE) {
            clearSelection()
        }
        startActivityForResult(
            Intent(this, FavouritesActivity::class.java),
            favouritesRequestCode
        )
    }

    /**
     * Callback handed out by getPresenter; it loads the banner and interstitial ads again.
     */
    override fun onComplete() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdConfig.loadInterstitialAd(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is not read; checkCameraPermission asks PermissionUtils about the current
        // state instead.
        if (requestCode == cameraRequestCode()) {
            checkCameraPermission()
        }
    }

    private fun openCameraActivity() {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("from", MyWorkActivity::class.java.simpleName)
        startActivityForResult(intent, 1002)
    }

    /**
     * Each call puts a new job in refreshJob, and the job it replaces is not cancelled here.
     */
    private fun startJobToGetCards() {
        refreshJob = scope.launch(Dispatchers.IO) {
            fetchCardsDataAndDisplay()
        }
    }

    /**
     * Each selected card loses its database row and then its front and back image files. A null or
     * empty path is skipped, and File.delete returns false instead of throwing when the file is
     * missing.
     */
    private suspend fun deleteCards(){
        withContext(Dispatchers.IO) {
            selectedCards.forEach {
                businessCardDao?.deleteCard(it)
                if (!it.frontImagePath.isNullOrEmpty()) {
                    val frontImageFile = File(it.frontImagePath!!)
                    try {
                        frontImageFile.delete()
                    } catch (ignore: Exception) {
                    }
                }
                if (!it.backImagePath.isNullOrEmpty()) {
                    val backImageFile = File(it.backImagePath!!)
                    try {
                        backImageFile.delete()
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
    }

}
