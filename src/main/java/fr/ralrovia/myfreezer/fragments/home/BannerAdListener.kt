/*
 * Logs each banner ad event through LogManager at debug level and does nothing else. A load
 * failure logs both the error message and its cause, so a failed banner shows up only in the log.
 */
package fr.ralrovia.myfreezer.fragments.home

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

    override fun onAdFailedToLoad(adError: LoadAdError) {
        LogManager.logDebug("adView_banner - onAdFailedToLoad : ${adError.message} ${adError.cause}")
    }

    override fun onAdClosed() {
        LogManager.logDebug("adView_banner - onAdClosed")
    }
}
