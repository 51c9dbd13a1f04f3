/*
 * Callback that reports whether an ad finished loading.
 */
package com.jalsavan.autobusinesscardscanner.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(isAdLoaded: Boolean)
}
