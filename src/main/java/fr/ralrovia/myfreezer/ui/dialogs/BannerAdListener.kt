/*
 * Logs the banner ad's load, open, close and failed-load events at debug level through LogManager,
 * without changing any app state. A failed load also logs the error's message and cause.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import fr.ralrovia.myfreezer.managers.LogManager

class BannerAdListener : AdListener() {
    override fun onAdLoaded() {
        LogManager.logDebug("adView_banner - onAdLoaded")
    }

    override fun onAdOpened() {
        LogManager.logDebug("adView_banner - onAdOpened")
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        LogManager.logDebug("adView_banner - onAdFailedToLoad : " + error.message + " "+ error.cause)
    }

    override fun onAdClosed() {
        LogManager.logDebug("adView_banner - onAdClosed")
    }
}
