/*
 * Runs the fragment's cloud disconnection handling once the connection ad is dismissed or fails to
 * show. After that it calls AdManager.initConnectionAd.
 */
package fr.ralrovia.myfreezer.fragments.home

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import fr.ralrovia.myfreezer.managers.AdManager

class DisconnectionFullScreenCallback(
    private val fragment: HomeFragment,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        fragment.manageCloudDisconnection()
        AdManager.initConnectionAd(fragment.requireContext())
    }

    /**
     * This mirrors the dismissal, so a failed show still disconnects.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        fragment.manageCloudDisconnection()
        AdManager.initConnectionAd(fragment.requireContext())
    }

    override fun onAdShowedFullScreenContent() {
        // not used
    }
}
