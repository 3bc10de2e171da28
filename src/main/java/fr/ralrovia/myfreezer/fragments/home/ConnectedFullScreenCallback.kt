/*
 * Runs the fragment's cloud connection handling after the connection ad, with the account-creation
 * flag and user captured at construction. It then calls AdManager.initConnectionAd with the
 * fragment's context.
 */
package fr.ralrovia.myfreezer.fragments.home

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.auth.FirebaseUser
import fr.ralrovia.myfreezer.managers.AdManager

class ConnectedFullScreenCallback(
    private val fragment: HomeFragment,
    private val isAccountCreation: Boolean,
    private val user: FirebaseUser,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        fragment.manageCloudConnection(isAccountCreation, user)
        AdManager.initConnectionAd(fragment.requireContext())
    }

    /**
     * A failed show takes the same path as a dismissal, so the connection is still handled when
     * the ad cannot appear.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        fragment.manageCloudConnection(isAccountCreation, user)
        AdManager.initConnectionAd(fragment.requireContext())
    }

    override fun onAdShowedFullScreenContent() {
        // not used
    }
}
