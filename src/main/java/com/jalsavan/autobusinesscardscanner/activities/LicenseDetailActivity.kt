/*
 * Shows the bundled license and credits pages in a WebView under a toolbar whose end icon goes
 * back. init sets up the toolbar, gives the WebView 20-pixel side margins and colours the status
 * bar. Then loadUrl lists the assets' license folder and loads each HTML file from it.
 */
package com.jalsavan.autobusinesscardscanner.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.jalsavan.autobusinesscardscanner.R

import callbacks.CompletionCallback

import java.io.IOException

class LicenseDetailActivity : BaseActivity() {


    private fun onEndIconClick(view: View) {
        onBackPressed()
    }

    /**
     * Set UP ToolBar
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)

        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener {  onEndIconClick(it) }
    }

    /**
     * Load All Url Inside WebView
     */
    private fun loadUrl() {
        val wvAll = findViewById<WebView>(R.id.wvAll)

        if (wvAll != null) {
            // Cache is cleared and zoom, overview mode and wide viewport are set before any page
            // loads, so they apply to the license pages.
            wvAll.clearCache(true)
            wvAll.settings.builtInZoomControls = true
            wvAll.setInitialScale(2)
            wvAll.settings.loadWithOverviewMode = true
            wvAll.settings.useWideViewPort = true

            try {
                val list = assets.list("license")!!

                for (item in list) {
                    // Only non-empty names ending in .html are loaded; other asset files in the
                    // folder are skipped.
                    if (!item.isNullOrEmpty() && item.endsWith(".html")) {
                        wvAll.loadUrl("file:///android_asset/license/" + item)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun getLayoutId() = R.layout.comman_activity_webview_all

    /**
     * InitViews
     */
    private fun init() {
        setUpToolbar()

        val mlp: ViewGroup.MarginLayoutParams =
            findViewById<WebView>(R.id.wvAll)?.layoutParams as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so the side gap varies with screen density.
        mlp.setMargins(20, 0, 20, 0)

        findViewById<WebView>(R.id.wvAll)?.layoutParams = mlp
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        loadUrl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    override fun getPresenter(): CompletionCallback? = null
}
