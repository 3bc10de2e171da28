/*
 * Preloads Google Mobile Ads interstitials into shared nullable slots, and shows two of them once
 * a usage counter stored in preferences reaches a threshold. Each init method starts an
 * asynchronous load whose callback fills its slot on success or clears it on failure, and initAds
 * starts all six. The modification and cloud-synch counters are read and written through
 * PreferencesManager. Each eligible call either bumps a counter or, once it reaches its trigger,
 * shows the loaded ad. Dismissing the ad resets the counter and reloads that slot. A slot is only
 * usable after its load callback has run, so loading must start well before a show is requested.
 */
package fr.ralrovia.myfreezer.managers

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdManager {
    companion object {
        const val AD_LIMIT_DIALOG_ID = "YOUR_LIMIT_DIALOG_AD_UNIT_ID"
        const val AD_REMOVE_ONE_ITEM_ID = "YOUR_REMOVE_ONE_ITEM_AD_UNIT_ID"
        const val AD_REMOVE_ALL_ITEMS_ID = "YOUR_REMOVE_ALL_ITEMS_AD_UNIT_ID"
        const val AD_SETTINGS_VALIDATION_ID = "YOUR_SETTINGS_VALIDATION_AD_UNIT_ID"
        const val AD_INTER_MODIF_COUNTER = "YOUR_INTER_MODIF_COUNTER_AD_UNIT_ID"
        const val AD_INTER_CONNECTION = "YOUR_INTER_CONNECTION_AD_UNIT_ID"
        const val AD_INTER_SYNCH_COUNTER = "YOUR_INTER_SYNCH_COUNTER_AD_UNIT_ID"
        const val AD_INTERSTITIAL_TEST_ID = "ca-app-pub-3940256099942544/1033173712"
        const val AD_BANNER_TEST_ID = "ca-app-pub-3940256099942544/6300978111"

        /**
         * Preference keys for the two persisted counters, which keep their values across app
         * restarts.
         */
        private const val COUNTER_USER_PREF_ALIAS = "inter_ad_counter_alias"
        private const val CLOUD_SYNCH_COUNTER_ALIAS = "cloud_dl_ad_counter_alias"
        /**
         * Both the default for a counter that was never written and the value a counter returns to
         * after its ad is dismissed.
         */
        const val RESET_AD_COUNTER_VALUE = 0
        /**
         * Declared var, so the threshold can be changed at runtime. With 12, a counter starting at
         * 0 is incremented on calls 1 to 12 and the ad shows on the 13th call.
         */
        var COUNTER_MODIF_AD_TRIGGER = 12
        var COUNTER_SYNCH_AD_TRIGGER = 11

        /**
         * Public slots are null until a load succeeds and are set back to null on failure, so code
         * reading them must handle null.
         */
        var limitDialogAd: InterstitialAd? = null
        var removeOneItemAd: InterstitialAd? = null
        var removeAllItemAd: InterstitialAd? = null
        /**
         * Private slots are read only by the counter methods below, which also reload them after
         * every show attempt.
         */
        private var interCounterAd: InterstitialAd? = null
        private var interCloudSynchAd: InterstitialAd? = null
        var connectionAd: InterstitialAd? = null

        /**
         * Increment only bumps the synch counter, while DisplayTest only compares it to the
         * trigger and may show the ad, so callers decide when counting and displaying happen.
         */
        enum class CloudSynchAdManagement {
            Increment, DisplayTest
        }

        /**
         * Every load is asynchronous, so this returns before any slot is filled.
         */
        fun initAds(context: Context) {
            initInterCloudSynchCounterAd(context)
            initInterCounterAd(context)
            initLimitDialogAd(context)
            initRemoveOneItemAd(context)
            initRemoveAllItemsAd(context)
            initConnectionAd(context)
        }

        fun initConnectionAd(context: Context) {
            // Each init method builds a fresh AdRequest and replaces its slot from the callback,
            // so calling it again discards the previously loaded ad.
            InterstitialAd.load(
                context,
                AD_INTER_CONNECTION,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("initConnectionAd - onAdFailedToLoad - ${adError.message}")
                        // Clearing the slot makes later safe-call shows on it do nothing instead
                        // of showing an outdated ad.
                        connectionAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        connectionAd = interstitialAd
                    }
                }
            )
        }

        fun initLimitDialogAd(context: Context) {
            InterstitialAd.load(
                context,
                AD_LIMIT_DIALOG_ID,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("initLimitDialogAd - onAdFailedToLoad - ${adError.message}")
                        limitDialogAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        limitDialogAd = interstitialAd
                    }
                }
            )
        }

        fun initRemoveOneItemAd(context: Context) {
            InterstitialAd.load(
                context,
                AD_REMOVE_ONE_ITEM_ID,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("manageValidationAd - onAdFailedToLoad - ${adError.message}")
                        removeOneItemAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        removeOneItemAd = interstitialAd
                    }
                }
            )
        }

        fun initRemoveAllItemsAd(context: Context) {
            InterstitialAd.load(
                context,
                AD_REMOVE_ALL_ITEMS_ID,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("manageValidationAd - onAdFailedToLoad - ${adError.message}")
                        removeAllItemAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        removeAllItemAd = interstitialAd
                    }
                }
            )
        }

        private fun initInterCounterAd(context: Context) {
            InterstitialAd.load(
                context,
                AD_INTER_MODIF_COUNTER,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("initInterCounterAd - onAdFailedToLoad - ${adError.message}")
                        interCounterAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        interCounterAd = interstitialAd
                    }
                }
            )
        }

        /**
         * Reads the modification counter and, below the trigger, stores counter + 1. At or above
         * it, the method attaches a dismissal callback and shows the preloaded ad.
         */
        fun manageAndShowModifCounterAd(activity: Activity) {
            val counter = PreferencesManager.getSharedPref(activity.applicationContext)
                .getInt(COUNTER_USER_PREF_ALIAS, RESET_AD_COUNTER_VALUE)
            LogManager.logDebug("MODIF counter $counter")

            // Uses >= rather than ==, so a counter left above a lowered trigger still shows the
            // ad.
            if (counter >= COUNTER_MODIF_AD_TRIGGER) {
                // If the ad has not loaded, no callback is attached and the show below does
                // nothing. The counter stays at the trigger, so the next call tries again.
                interCounterAd?.let {
                    it.fullScreenContentCallback = object : FullScreenContentCallback() {
                        // The counter resets only once the user dismisses the ad. A fresh load
                        // then refills the slot for the next trigger.
                        override fun onAdDismissedFullScreenContent() {
                            with(PreferencesManager.getSharedPref(activity.applicationContext).edit()) {
                                putInt(COUNTER_USER_PREF_ALIAS, RESET_AD_COUNTER_VALUE)
                                apply()
                            }
                            initInterCounterAd(activity.applicationContext)
                        }

                        // On a failed show the counter is not reset, so the next call retries as
                        // soon as the reloaded ad is ready.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            initInterCounterAd(activity.applicationContext)
                        }

                        override fun onAdShowedFullScreenContent() {}
                    }
                }
                // The slot is read when the delayed task runs, 500 ms later, not when it is
                // posted.
                Handler().postDelayed({ interCounterAd?.show(activity) }, 500)

            } else {
                // Below the trigger, nothing is shown, and each call only moves the counter one
                // step closer.
                with (PreferencesManager.getSharedPref(activity.applicationContext).edit()) {
                    putInt(COUNTER_USER_PREF_ALIAS, counter + 1)
                    apply()
                }
            }
        }

        private fun initInterCloudSynchCounterAd(context: Context) {
            InterstitialAd.load(
                context,
                AD_INTER_SYNCH_COUNTER,
                AdRequest.Builder().build(),
                object: InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        LogManager.logDebug("initInterCounterAd - onAdFailedToLoad - ${adError.message}")
                        interCloudSynchAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        interCloudSynchAd = interstitialAd
                    }
                }
            )
        }

        /**
         * Unlike the modification counter, incrementing and testing are separate calls, so a
         * DisplayTest never changes the counter unless the ad is dismissed.
         */
        fun manageAndShowCloudSynchCounterAd(activity: Activity, management: CloudSynchAdManagement) {
            try {
                val counter = PreferencesManager.getSharedPref(activity.applicationContext)
                    .getInt(CLOUD_SYNCH_COUNTER_ALIAS, RESET_AD_COUNTER_VALUE)

                LogManager.logDebug("CLOUD-SYNCH counter $counter")
                when (management) {
                    CloudSynchAdManagement.Increment -> {
                        with(PreferencesManager.getSharedPref(activity.applicationContext).edit()) {
                            putInt(CLOUD_SYNCH_COUNTER_ALIAS, counter + 1)
                            apply()
                        }
                    }
                    CloudSynchAdManagement.DisplayTest -> {
                        // With a trigger of 11, eleven Increment calls from 0 are needed before a
                        // DisplayTest shows the ad.
                        if (counter >= COUNTER_SYNCH_AD_TRIGGER) {
                            interCloudSynchAd?.let {
                                it.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdDismissedFullScreenContent() {
                                        with(
                                            PreferencesManager.getSharedPref(activity.applicationContext).edit()
                                        ) {
                                            putInt(
                                                CLOUD_SYNCH_COUNTER_ALIAS,
                                                RESET_AD_COUNTER_VALUE
                                            )
                                            apply()
                                        }
                                        initInterCloudSynchCounterAd(activity.applicationContext)
                                    }

                                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                        // Called when fullscreen content failed to show.
                                        initInterCloudSynchCounterAd(activity.applicationContext)
                                    }

                                    override fun onAdShowedFullScreenContent() {}
                                }
                            }
                            // Showing goes through the UI thread, so this can be called from a
                            // background callback.
                            activity.runOnUiThread{ interCloudSynchAd?.show(activity) }
                        }
                    }
                }
            }catch(e: Exception) {
                // Any exception, including one from preferences access, is logged and swallowed.
                // The counter may then be left unchanged without the caller knowing.
                LogManager.logDebug("manageAndShowCloudSynchCounterAd - fails ${e.message}")
            }
        }
    }
}
