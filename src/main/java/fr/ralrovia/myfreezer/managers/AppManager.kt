package fr.ralrovia.myfreezer.managers

import android.content.Context
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

class AppManager {

    companion object {
        const val DEVELOPPER_PLAY_STORE_URL = "https://play.google.com/store/apps/developer?id=ExampleDeveloper"

        fun isAuthorizedToSynchData(context: Context): Boolean {
            // Both conditions are needed: the user has turned on cloud sync in the prefs, and a
            // Firebase user is signed in.
            return PreferencesManager.getCloudActivationPref(context) && Firebase.auth.currentUser != null
        }
    }

    /**
     * Remote config keys for the two ad trigger values: the names are the keys, so renaming them
     * would break the lookup.
     */
    enum class FirebaseConfigData {
        counter_modif_ad_value,
        counter_cloud_synch_ad_value
    }
}
