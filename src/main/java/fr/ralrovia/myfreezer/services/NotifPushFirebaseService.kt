package fr.ralrovia.myfreezer.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.ui.managers.NotificationsManager

class NotifPushFirebaseService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        LogManager.logDebug( "push notif received ! :" + remoteMessage.notification?.title)
        // A data-only message has no notification part, so title and body become empty strings.
        val title = remoteMessage.notification?.title ?: ""
        val body = remoteMessage.notification?.body ?: ""
        NotificationsManager.showOtherAppsNotification(applicationContext, title, body)
    }

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM
     * registration token is initially generated so this is where you would retrieve the token.
     */
    override fun onNewToken(token: String) {
        LogManager.logDebug( "msg received ! :" + token)
        // The token is only logged here and is not stored or sent anywhere.
        super.onNewToken(token)
    }

}
