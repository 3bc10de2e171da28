/*
 * Shows the notification, date editor and photo mode settings filled from PreferencesManager, and
 * writes them back when the validate button is pressed. Pressing validate shows a preloaded
 * interstitial ad if one is ready, and the save then runs only once that ad is dismissed or fails
 * to show; with no ad loaded the save runs at once. Spinner choices are positions in two fixed
 * lists and are turned back into values through the same lists when saving. While resumed, the
 * fragment listens to MainActivity's action stream and turns a back press into a request to open
 * home. A banner ad is loaded alongside and only logs its events.
 */
package fr.ralrovia.myfreezer.fragments.settings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import fr.ralrovia.myfreezer.ui.managers.ThemeManager
import fr.ralrovia.myfreezer.ui.managers.ToolbarManager

import io.reactivex.disposables.CompositeDisposable

class SettingsFragment : Fragment() {

    private lateinit var settingsViewModel: SettingsViewModel

    // disposable
    private val disposables = CompositeDisposable()

    /**
     * Tag used by the direct Log calls in the interstitial callbacks, while the other ad events go
     * through LogManager.
     */
    val LOG_TAG = "DLOG"

    // Pub
    private var validationAd: InterstitialAd? = null

    /**
     * Week choices offered for the limit time; position 0, which is 2 weeks, is also the fallback
     * when the stored value is not in the list.
     */
    private val spinnerWeeksPref = listOf(2,3,4,5,6,7,8)
    /**
     * Hours 1 through 23, so spinner position p always stands for hour p + 1.
     */
    private val spinnerNotifsHours = (1..23).toList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ViewModel is scoped to this fragment; the layout is inflated without attaching
        // because the fragment attaches the returned view itself.
        settingsViewModel =
            ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view lookup in this class goes through requireView(), so this setup must run in
        // onViewCreated or later, once onCreateView has returned the root.
        ToolbarManager.hideAllButtons()
        DisplayerManager.hideFab()

        // AD
        val adRequest = AdRequest.Builder().build()
        requireView().findViewById<AdView>(R.id.adView_banner).loadAd(adRequest)

        requireView().findViewById<AdView>(R.id.adView_banner).adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                LogManager.logDebug("adView_banner - onAdLoaded")
            }

            override fun onAdFailedToLoad(adError : LoadAdError) {
                // Code to be executed when an ad request fails.
                LogManager.logDebug("adView_banner - onAdFailedToLoad : ${adError.message} ${adError.cause}")
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                LogManager.logDebug("adView_banner - onAdClosed")
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                LogManager.logDebug("adView_banner - onAdOpened")
            }
        }

        // initView restores the saved switch states before initListener attaches the switch
        // listeners, so restoring values does not run the visibility handlers.
        initView()
        initListener()

        // Starts loading the first interstitial; until it arrives validationAd stays null and
        // validate saves directly.
        initValidationAd()
    }

    // PUB MANAGER

    fun initValidationAd() {

        val adRequest = AdRequest.Builder().build()

        // Loading is asynchronous and ends in exactly one of the two callbacks below, each of
        // which sets validationAd.
        InterstitialAd.load(requireContext(), "ca-app-pub-0000000000000000/0000000000", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error
                LogManager.logDebug("manageValidationAd - onAdFailedToLoad - ${adError.message}")
                // Clearing the field sends later validate presses down the direct-save branch.
                validationAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                validationAd = interstitialAd

                validationAd?.apply {
                    // The callback is attached as soon as the ad is stored, before the validate
                    // button can show it, so both ways a show can end lead to saveSettings.
                    fullScreenContentCallback = object: FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            saveSettings()
                            Log.d(LOG_TAG, "Ad was dismissed.")
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            Log.d(LOG_TAG, "Ad failed to show.")
                            saveSettings()
                        }

                        override fun onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Load the next ad so a fresh one is ready for the next validation.
                            Log.d(LOG_TAG, "Ad showed fullscreen content.")

                            // Calls this same method again, so the next loaded ad replaces
                            // validationAd and gets its own callback.
                            initValidationAd()
                        }
                    }
                }

            }
        })
    }

    // EVENTS

    private fun initView() {
        ThemeManager.applyButtonStyle(requireView().findViewById(R.id.button_validate))

        DisplayerManager.setSnackBarBottomMargin()

        requireView().findViewById<TextView>(R.id.textView_version_app).text = "Version app 2.0.1 (37)"

        // INITS SPINNERS
        initWeekPrefSpinner(PreferencesManager.getWeeksTimeLeftPref(requireContext()))
        // The weeks spinner is given the stored weeks value, while the three hour spinners read
        // their own preferences inside initNotifsHoursSpinners.
        initNotifsHoursSpinners()

        // INITS PREF
        requireView().findViewById<SwitchCompat>(R.id.switch_expiredNotifs).isChecked = PreferencesManager.getExpiredNotifsPref(
            requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_lastweekdNotifs).isChecked = PreferencesManager.getLastWeekNotifPref(
            requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_lastdayNotifs).isChecked = PreferencesManager.getLastDayNotifPref(
            requireContext())
        requireView().findViewById<SwitchCompat>(R.id.switch_date_editor).isChecked = PreferencesManager.getDateEditorStyle(
            requireContext())

        requireView().findViewById<SwitchCompat>(R.id.switch_quick_photo_mode).isChecked = PreferencesManager.getQuickPhotoModePref(
            requireContext())
    }

    private fun initNotifsHoursSpinners() {
        // One adapter over spinnerNotifsHours is shared by all three hour spinners, so a position
        // means the same hour in each.
        val spinAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerNotifsHours)
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.spinner_notifs_expired).adapter = spinAdapter
        requireView().findViewById<Spinner>(R.id.spinner_notifs_day).adapter = spinAdapter
        requireView().findViewById<Spinner>(R.id.spinner_notifs_weeks).adapter = spinAdapter

        // Select current pref
        val indexSelected1 = spinnerNotifsHours.indexOf(PreferencesManager.getExpiredAlarmHourPref(requireContext()))
        // indexOf turns a stored hour into a position, for example hour 8 gives position 7 because
        // the list starts at 1.
        requireView().findViewById<Spinner>(R.id.spinner_notifs_expired).setSelection(indexSelected1)
        val indexSelected2 = spinnerNotifsHours.indexOf(PreferencesManager.getLastDayAlarmHourPref(requireContext()))
        requireView().findViewById<Spinner>(R.id.spinner_notifs_day).setSelection(indexSelected2)
        val indexSelected3 = spinnerNotifsHours.indexOf(PreferencesManager.getClassicAlarmHourPref(requireContext()))
        requireView().findViewById<Spinner>(R.id.spinner_notifs_weeks).setSelection(indexSelected3)
    }

    private fun initWeekPrefSpinner(weeksValue : Int) {
        val spinAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerWeeksPref)
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.spinner_weeks).adapter = spinAdapter

        // A stored value of 4 gives position 2, and a value outside 2 to 8 gives -1.
        val indexSelected = spinnerWeeksPref.indexOf(weeksValue)

        // -1 is replaced by position 0 so the spinner always gets a valid selection.
        val index = if(indexSelected == -1) {
            // default value
            0
        } else {
            indexSelected
        }

        requireView().findViewById<Spinner>(R.id.spinner_weeks).setSelection(index)
    }

    private fun initListener() {

        // With an ad loaded, saving waits for the ad, and saveSettings runs from its full screen
        // callback instead of here.
        requireView().findViewById<Button>(R.id.button_validate).setOnClickListener {
            if(validationAd != null) {
                validationAd?.show(requireActivity())
            } else {
                // No ad loaded: save directly
                saveSettings()
            }
        }

        // Each notification switch shows its hour picker container only while checked; the three
        // listeners differ only in their switch and container ids.
        requireView().findViewById<SwitchCompat>(R.id.switch_expiredNotifs).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                requireView().findViewById<ConstraintLayout>(R.id.container_expired_time).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.container_expired_time).visibility = View.GONE
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.switch_lastweekdNotifs).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                requireView().findViewById<ConstraintLayout>(R.id.container_last_week_time).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.container_last_week_time).visibility = View.GONE
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.switch_lastdayNotifs).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                requireView().findViewById<ConstraintLayout>(R.id.container_last_day_time).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.container_last_day_time).visibility = View.GONE
            }
        }
    }

    fun saveSettings() {
        val sharedPref = PreferencesManager.getSharedPref(requireContext())

        // Positions are mapped back through the same lists that filled the adapters, so weeks
        // position 0 saves 2 and hour position 7 saves 8.
        val weekPrefIndex = requireView().findViewById<Spinner>(R.id.spinner_weeks).selectedItemPosition
        val weekitem = spinnerWeeksPref[weekPrefIndex]

        val alarmHourPrefIndex = requireView().findViewById<Spinner>(R.id.spinner_notifs_weeks).selectedItemPosition
        val alarmHourItem = spinnerNotifsHours[alarmHourPrefIndex]

        val alarmHourExpiredPrefIndex = requireView().findViewById<Spinner>(R.id.spinner_notifs_expired).selectedItemPosition
        val alarmHourExpiredItem = spinnerNotifsHours[alarmHourExpiredPrefIndex]

        val alarmHourLastDayPrefIndex = requireView().findViewById<Spinner>(R.id.spinner_notifs_day).selectedItemPosition
        val alarmHourLastDayItem = spinnerNotifsHours[alarmHourLastDayPrefIndex]

        // All values go through one editor and a single apply(), which updates the in-memory
        // preferences at once and writes to disk in the background.
        with (sharedPref.edit()) {
            putInt(PreferencesManager.LIMIT_TIME_WEEKS_ALIAS, weekitem)
            putBoolean(PreferencesManager.EXPIRED_NOTIFS_ALIAS, requireView().findViewById<SwitchCompat>(R.id.switch_expiredNotifs).isChecked)
            putBoolean(PreferencesManager.LASTWEEK_NOTIFS_ALIAS, requireView().findViewById<SwitchCompat>(R.id.switch_lastweekdNotifs).isChecked)
            putBoolean(PreferencesManager.LASTDAY_NOTIFS_ALIAS, requireView().findViewById<SwitchCompat>(R.id.switch_lastdayNotifs).isChecked)
            putInt(PreferencesManager.EXPIRED_NOTIFS_HOUR_ALIAS, alarmHourExpiredItem)
            putInt(PreferencesManager.CLASSIC_NOTIFS_HOUR_ALIAS, alarmHourItem)
            putInt(PreferencesManager.LASTDAY_NOTIFS_HOUR_ALIAS, alarmHourLastDayItem)
            putBoolean(PreferencesManager.DATE_EDITOR_STYLE_ALIAS, requireView().findViewById<SwitchCompat>(R.id.switch_date_editor).isChecked)
            putBoolean(PreferencesManager.QUICK_PHOTO_MODE_ALIAS, requireView().findViewById<SwitchCompat>(R.id.switch_quick_photo_mode).isChecked)
            apply()
        }

        // Set Background check
        ProcessManager.initBackgroundLimitDateChecking(requireActivity(), true)

        // Reached on every save path: a direct press, a dismissed ad, or an ad that failed to
        // show.
        DisplayerManager.showLongSnack(getString(R.string.settings_saved))
    }

    // EVENTS

    private fun manageBackPress() {
        // Event to home
        MainActivity.childRequest.onNext(Pair(MainActivity.CHILD_REQUESTS.openHome, Unit))
    }

    //region DISPOSABLE
    private fun initDisposable() {
        // Subscribed in onResume and cleared in onPause, so main actions reach this screen only
        // while it is resumed.
        disposables.addAll(
            MainActivity.mainActionsListener.subscribe { manageMainActions(it.first, it.second) },
        )
    }

    /**
     * Only back press and clear-all are handled here; every other action is ignored on this
     * screen.
     */
    private fun manageMainActions(action: MainActivity.MAIN_ACTIONS, data : Any?) {
        when(action) {
            MainActivity.MAIN_ACTIONS.backPress -> {
                // Back press does not pop the fragment here but posts an openHome request, with
                // Unit as its data, on MainActivity.childRequest.
                manageBackPress()
            }
            MainActivity.MAIN_ACTIONS.clearAllItems -> {
                DisplayerManager.showLongSnack(getString(R.string.action_not_available_on_this_screen))
            }
            else -> {}
        }
    }
    //endregion

    //region LIFE CYCLES
    override fun onResume() {
        super.onResume()
        // Paired with the clear in onPause, so each resume holds exactly one subscription.
        initDisposable()
    }

    override fun onPause() {
        super.onPause()
        // clear() rather than dispose() keeps the composite usable, so the next onResume can add a
        // new subscription to it.
        disposables.clear()

        LogManager.logDebug("settings onPause", "D2LOG")
    }
    //endregion
}
