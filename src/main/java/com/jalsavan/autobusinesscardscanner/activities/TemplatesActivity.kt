/*
 * Shows a list of card templates that are loaded off the main thread, and opens the card editor on
 * the one picked. Templates come from loadCustomCardData in an IO coroutine, and their previews
 * feed a StickerAdapter once the coroutine is back on the main thread. A successful return from
 * the editor leads on to MyWorkActivity. Interstitials are loaded on entry and after each
 * completion, and one is shown on leaving.
 */
package com.jalsavan.autobusinesscardscanner.activities

import adapter.StickerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import callbacks.CompletionCallback
import callbacks.RecyclerClickListener
import com.common.module.view.CustomRecyclerView
import com.jalsavan.autobusinesscardscanner.R
import com.jalsavan.autobusinesscardscanner.datalayers.storage.model.EditedCardData
import app.ids.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ads.AdConfig
import app.ads.loadCustomCardData

class TemplatesActivity : BaseActivity(), CompletionCallback {
    private val activityRequestCode = 2932

    private var cards: List<EditedCardData>? = null

    /**
     * This is a main-thread scope so UI work is the default, and the parse switches to IO
     * explicitly. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    private fun loadCardsFromJson() {
        scope.launch(Dispatchers.IO) {
            // A null wrapper leaves cards null, and setupAdapter then builds no adapter.
            val wrapper = this@TemplatesActivity.loadCustomCardData()
            cards = wrapper?.card
            // The adapter is built on the main thread because it is attached to a view.
            withContext(Dispatchers.Main) {
                setupAdapter()
            }
        }
    }

    override fun getPresenter(): CompletionCallback = this

    private fun setupViews() {
        AdConfig.loadInterstitialAd(this)
        AdConfig.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).setText(R.string.templates)
        loadCardsFromJson()
        findViewById<AppCompatImageView>(ViewIds.ivBack).setOnClickListener { onBackClicked(it) }

    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }


    private fun setupAdapter() {
        cards?.let {
            // The adapter gets only each card's preview; the click position maps back into the
            // same list to find the full card.
            val adapter =
                StickerAdapter(this, false, it.map { card -> card.cardPreview }.toTypedArray(),
                    object : RecyclerClickListener {
                        override fun onItemClick(position: Int) {
                            val intent = Intent(this@TemplatesActivity, CreateCardDetailsScreen::class.java)
                            try {
                                // If the card is not Parcelable, the exception is dropped and the
                                // editor opens without an editedCard extra.
                                intent.putExtra("editedCard", it[position] as android.os.Parcelable)
                            } catch (e: Exception) {

                            }
                            startActivityForResult(intent, activityRequestCode)
                        }
                    }
                )
            findViewById<CustomRecyclerView>(ViewIds.rvTemplates).adapter = adapter
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_templates
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The external-screen flag is reset on any result, before the request code is checked.
        BaseActivity.setExternalScreenOpen(false)
        if (requestCode == activityRequestCode) {
            // Only RESULT_OK from the editor moves on to MyWorkActivity; a cancelled editor leaves
            // the user on this screen.
            if (resultCode == Activity.RESULT_OK) {
                launchActivity(
                    Intent(this, MyWorkActivity::class.java),
                    showAdStrategy = true
                )

            }
        }

    }

    override fun onBackPressed() {
        // Back navigation runs first, and then the interstitial is shown.
        super.onBackPressed()
        AdConfig.showInterstitialAd(this)

    }

    /**
     * Each completion reported through getPresenter loads a fresh interstitial for the next
     * showing.
     */
    override fun onComplete() {
        AdConfig.loadInterstitialAd(this)
    }

    override fun onDestroy() {
        // A parse still running when the screen goes must not touch its views.
        scope.cancel()
        super.onDestroy()
    }
}
