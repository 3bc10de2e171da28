/*
 * Handles the result of the cloud connection dialog. Each callback dismisses the dialog and then
 * either runs the fragment's cloud handler at once, when no connection ad is loaded, or sets a
 * full-screen callback that runs it after the ad. The dialog is read through the Ref's element
 * when a callback runs, so a null element just skips the dismiss.
 */
package fr.ralrovia.myfreezer.fragments.home

import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseUser
import fr.ralrovia.myfreezer.managers.AdManager
import fr.ralrovia.myfreezer.ui.dialogs.CloudConnectionDialog
import kotlin.jvm.internal.Ref

class CloudConnectionListener(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val fragment: HomeFragment,
) :
    CloudConnectionDialog.ConnectionListener {
    override fun onDisconnection() {
        dialog.element?.dismiss()
        // The callback is set before show so it receives the ad's events. With no ad loaded,
        // the cloud action runs at once.
        if (AdManager.connectionAd == null) return fragment.manageCloudDisconnection()
        AdManager.connectionAd?.fullScreenContentCallback = DisconnectionFullScreenCallback(fragment)
        AdManager.connectionAd?.show(fragment.requireActivity())
    }

    /**
     * This follows the same path as disconnection, and isAccountCreation and user are passed to
     * the callback so the fragment gets them after the ad.
     */
    override fun onConnected(isAccountCreation: Boolean, user: FirebaseUser) {
        dialog.element?.dismiss()
        if (AdManager.connectionAd == null) return fragment.manageCloudConnection(isAccountCreation, user)
        AdManager.connectionAd?.fullScreenContentCallback = ConnectedFullScreenCallback(fragment, isAccountCreation, user)
        AdManager.connectionAd?.show(fragment.requireActivity())
    }
}
