/*
 * Lists favourite cards and removes selected ones from favourites. Loads run as coroutines on the
 * IO dispatcher: a wait placeholder is shown, the list is read through the card DAO, and the
 * adapter is updated on the main thread. Removal writes isFavourite = 0 for each selected card,
 * clears the selection, then reloads. The adapter, selection, scope, jobs and DAO are not declared
 * in this class.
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

import app.ads.AdConfig
import app.ids.ViewIds

import com.common.module.view.CustomRecyclerView
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.BusinessCardScannerDatabase
import com.jalsavan.autobusinesscardscanner.datalayers.storage.table.CardsTable

import callbacks.CompletionCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Favourite Card List
 */
class FavouritesActivity : BaseCardListActivity(), View.OnClickListener, CompletionCallback {

    /**
     * Set only in onActivityResult; when true, leaving with nothing selected returns RESULT_OK to
     * the caller.
     */
    private var cardsUpdated = false

    /**
     * Run in Coroutine to Load Data and populate on screen
     */
    private suspend fun fetchCardsDataAndDisplay() {

        // A wait placeholder is shown while loading. It is replaced only when the loaded list is
        // null or empty. This runs on IO, so the view is set on the main thread.
        withContext(Dispatchers.Main) {
            findViewById<CustomRecyclerView>(ViewIds.rvCards)
                .setEmptyData("", getString(R.string.please_wait), true)
        }

        // Database Initial
        businessCardDao = BusinessCardScannerDatabase.getInstance(this).businessCardDao()

        // Load data
        val cardList = getCardData()

        // Populate on Screen
        withContext(Dispatchers.Main) {
            adapter?.updateCards(cardList)

            // A null list (no DAO) and an empty list both swap the wait placeholder for the
            // no-favourites one.
            if (cardList.isNullOrEmpty()) {
                findViewById<CustomRecyclerView>(ViewIds.rvCards)
                    .setEmptyData(getString(R.string.no_fav_card), R.drawable.img_empty_card, false)
            }
        }
    }

    /**
     * GetData From Database
     */
    private suspend fun getCardData(): List<CardsTable>? =
        withContext(Dispatchers.IO) {
            businessCardDao?.getFavCardList()
        }

    /**
     * On Click Of Delete
     */
    private fun onClickOfDelete() {
        // Cards are changed in place and saved one by one on IO, so each selected object itself
        // ends with isFavourite = 0.
        refreshJob = scope.launch(Dispatchers.IO) {
            for (cardsTable in selectedCards) {
                cardsTable.isFavourite = 0

                businessCardDao?.updateCard(cardsTable)
            }

            // Selection is cleared on the main thread only after every card is written, so
            // selectedCards is not emptied during the loop.
            withContext(Dispatchers.Main) {
                showMessage(getString(R.string.cards_removed_from_favourites), true)
                clearSelection()
            }

            // Reloads so removed cards drop out of the list; the new job is assigned to loadJob,
            // not awaited.
            startJobToGetCards()
        }
    }

    /**
     * Set All Click Listeners
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvDelete).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSelectAll).setOnClickListener(this)
    }

    /**
     * Start Job To Fetch Data
     */
    private fun startJobToGetCards() {
        loadJob = scope.launch(Dispatchers.IO) {
            fetchCardsDataAndDisplay()
        }
    }

    /**
     * initViews
     */
    private fun init() {
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))

        // Hides create, favourite and the options bar, and relabels delete as
        // remove-from-favourites for this screen.
        findViewById<AppCompatImageView>(ViewIds.ivCreate).visibility = View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivFav).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.llOptions).visibility = View.GONE
        findViewById<AppCompatTextView>(ViewIds.tvDelete).text = getString(R.string.remove_fav)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(R.string.favourites)

        // Runs before the load job starts; fetchCardsDataAndDisplay uses adapter?., which skips
        // the update while the adapter is null.
        setupRecyclerView()

        setClickListeners()

        startJobToGetCards()

        attachSelectAllListener()

        finishInit()
    }

    override fun getSourceScreen() = FavouritesActivity::class.java.simpleName

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        BaseActivity.setExternalScreenOpen(false)

        // Example: RESULT_OK for request 1983 sets cardsUpdated and reloads; any other request
        // code or result leaves the list unchanged.
        if (requestCode == 1983 && resultCode == RESULT_OK) {
            cardsUpdated = true

            startJobToGetCards()
        }
    }

    override fun onBackPressed() {
        // Back first clears an active selection; only with nothing selected does the screen close.
        if (selectedCards.isNullOrEmpty()) {
            if (cardsUpdated) {
                setResult(RESULT_OK)
                finish()
            } else {
                super.onBackPressed()
            }
        } else {
            clearSelection()
        }
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.tvDelete -> onClickOfDelete()
            // Clicking the label clicks the checkbox, so both act alike.
            R.id.tvSelectAll -> findViewById<AppCompatCheckBox>(ViewIds.cbSelectAll).performClick()
        }
    }

    /**
     * Ad LoadCallBack Listener For Banner Ad.
     */
    override fun onComplete() {
        // Reloads the banner into rlAds each time this callback fires.
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    override fun getPresenter(): CompletionCallback {
        return this
    }

}
