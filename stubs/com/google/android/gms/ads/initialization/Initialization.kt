// Stand-in for the Google Mobile Ads SDK's initialization types
// (com.google.android.gms.ads.initialization), which MobileAds.initialize reports through.
package com.google.android.gms.ads.initialization

class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
