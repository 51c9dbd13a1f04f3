// Stand-in for the Mobile Ads SDK initialisation callback (see ../AdsStandIn.kt).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
