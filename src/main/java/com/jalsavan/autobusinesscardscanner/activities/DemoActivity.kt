/*
 * Shows a promo screen built from stored ad data. The JSON from readAdData is parsed with Gson
 * into AdDataResponse, and its changeStatus section supplies the logo, description, button labels
 * and a store link. tvNavigate opens that link through an ACTION_VIEW intent. tvSkip opens
 * MainActivity with "comeFromDemo" set and closes this screen, and back closes the whole task.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import callbacks.CompletionCallback
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.jalsavan.autobusinesscardscanner.R
import android.widget.ImageView
import android.widget.TextView
import app.ads.readAdData

class DemoActivity : BaseActivity(), View.OnClickListener {
    private val appLogo by lazy { findViewById<ImageView>(R.id.appLogo) }
    private val descriptionText by lazy { findViewById<TextView>(R.id.descriptionText) }
    private val primaryButtonText by lazy { findViewById<TextView>(R.id.primaryButtonText) }
    private val tvNavigate by lazy { findViewById<TextView>(R.id.tvNavigate) }
    private val tvSkip by lazy { findViewById<View>(R.id.tvSkip) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Set in init before the click listeners are wired, so onClick can read it without a check.
     */
    private lateinit var adDataResponse: AdDataResponse

    private fun init() {
        val json = readAdData()
        adDataResponse = Gson().fromJson(json, AdDataResponse::class.java)
        val demoScreen = adDataResponse.changeStatus
        // A logo load failure is caught and logged, so the text and buttons are still set up.
        try {
            Glide.with(this)
                .load(demoScreen?.appLogo)
                .into(appLogo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        descriptionText?.text = demoScreen?.description
        // The button text may hold two labels separated by "##"
        val buttonTexts = demoScreen?.buttonText?.split("##")?.dropLastWhile { it.isEmpty() }
        // For example, "Install##Open" splits into "Install" for primaryButtonText and "Open" for
        // tvNavigate. "Install##" loses its trailing empty item, leaving one item, so tvNavigate
        // shows the raw "Install##".
        if (buttonTexts?.size == 2) {
            primaryButtonText?.text = buttonTexts[0]
            tvNavigate?.text = buttonTexts[1]
        } else {
            tvNavigate?.text = demoScreen?.buttonText
        }
        setClickListeners()
    }

    private fun setClickListeners() {
        tvNavigate.setOnClickListener(this)
        tvSkip.setOnClickListener(this)
    }

    override fun getPresenter(): CompletionCallback? {
        return null
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_demo
    }

    override fun onBackPressed() {
        // finishAffinity closes this screen and the activities below it in the task, so back
        // leaves the app instead of going to an earlier screen.
        finishAffinity()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvSkip -> goToMain()
            // Reads the link from the data parsed in init; a null link makes openPlayStore return
            // without opening anything.
            R.id.tvNavigate -> openPlayStore(adDataResponse.changeStatus?.playStoreUrl)
        }
    }

    private fun openPlayStore(playStoreUrl: String?) {
        if (playStoreUrl == null)
            return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(playStoreUrl)
        startActivity(intent)
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra("comeFromDemo", true)
        })
        // Finishing after the start keeps the demo screen off the back stack, so back from
        // MainActivity does not return here.
        finish()
    }
}
