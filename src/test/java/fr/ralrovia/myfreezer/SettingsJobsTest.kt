/*
 * Robolectric tests of the settings screen, of ProcessManager's alarm scheduling and of the remote
 * ad counters. The settings test changes spinners and switches, validates, then reads the saved
 * preferences back through PreferencesManager. Both alarm tests read what the shadow AlarmManager
 * holds. alarms() turns those alarms into a map keyed by their CHECK_TYPE extra, and at() builds
 * each expected entry from the clock at test time. The ad-counter test changes AdManager's static
 * triggers and restores them in its finally block, so later tests start from the same values.
 */
package fr.ralrovia.myfreezer

import android.app.AlarmManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import fr.ralrovia.myfreezer.managers.AdManager
import fr.ralrovia.myfreezer.managers.AppManager.FirebaseConfigData
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Jobs 15 (settings screen) and 22 (remote ad counter settings), with the preference defaults
 * and the alarm times ProcessManager sets from them.
 */
class SettingsJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the alarms the shadow AlarmManager holds, so each assertion sees exactly what the code
     * under test scheduled, replaced or cancelled.
     */
    private fun scheduledAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Check type of each scheduled alarm to its (days from today, hour, minute, weeks extra). */
    private fun alarms() = scheduledAlarms().associate {
        // The saved intent carries the CHECK_TYPE and WEEKS extras; a missing WEEKS extra gives
        // -1, which matches at()'s default.
        val intent = shadowOf(it.operation).savedIntent
        val time = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
        // associate keeps only the last alarm of a repeated CHECK_TYPE, so two alarms of one type
        // would show here as one entry.
        intent.getStringExtra("CHECK_TYPE") to listOf(
            DateManager.getDaysNumberBetweenDates(System.currentTimeMillis(), it.triggerAtTime).toInt(),
            time[Calendar.HOUR_OF_DAY], time[Calendar.MINUTE], intent.getIntExtra("WEEKS", -1)
        )
    }

    /** An alarm at hour:00 and its weeks extra, set for tomorrow once that time has passed today. */
    private fun at(hour: Int, weeks: Int = -1): List<Int> {
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0) }
        // At 9:30, at(10) gives [0, 10, 0, -1] (today); at 11:15 it gives [1, 10, 0, -1]
        // (tomorrow).
        return listOf(if (today.timeInMillis < System.currentTimeMillis()) 1 else 0, hour, 0, weeks)
    }

    private fun spinner(id: Int) = activity.findViewById<Spinner>(id)
    private fun switch(id: Int) = activity.findViewById<SwitchCompat>(id)

    @Test
    fun settingsScreenSavesChoicesAndReschedulesAlarms() {
        launch()
        // Opens the settings screen through the drawer menu's action, not by clicking the drawer
        // view.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_settings, 0)
        // The validate button exists only once the settings screen is shown.
        waitFor("settings screen") { activity.findViewById<View>(R.id.button_validate) != null }
        // Expected defaults are 2 weeks and the hours 10, 8 and 11, the same hours as the default
        // alarms in the next test.
        assertEquals(listOf(2, 10, 8, 11), listOf(R.id.spinner_weeks, R.id.spinner_notifs_weeks, R.id.spinner_notifs_day, R.id.spinner_notifs_expired).map { spinner(it).selectedItem })
        assertEquals(listOf(true, true, true, false, true), listOf(R.id.switch_lastweekdNotifs, R.id.switch_lastdayNotifs, R.id.switch_expiredNotifs, R.id.switch_date_editor, R.id.switch_quick_photo_mode).map { switch(it).isChecked })

        // setSelection takes positions, not values: position 2 here saves 4 weeks, and positions
        // 19 and 6 below give the 20:00 and 7:00 alarms.
        spinner(R.id.spinner_weeks).setSelection(2)
        spinner(R.id.spinner_notifs_weeks).setSelection(19)
        spinner(R.id.spinner_notifs_expired).setSelection(6)
        // Each click toggles its switch: last-day notifications off, date editor on, quick photo
        // mode off.
        listOf(R.id.switch_lastdayNotifs, R.id.switch_date_editor, R.id.switch_quick_photo_mode).forEach { switch(it).performClick() }
        // The last-day time row hides as soon as its switch goes off, before validation.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container_last_day_time).visibility)
        activity.findViewById<View>(R.id.button_validate).performClick()
        // Lets the work started by validation finish before the preferences and alarms are
        // checked.
        idle()

        assertEquals(4, PreferencesManager.getWeeksTimeLeftPref(app))
        assertFalse(PreferencesManager.getLastDayNotifPref(app))
        assertTrue(PreferencesManager.getDateEditorStyle(app))
        assertFalse(PreferencesManager.getQuickPhotoModePref(app))
        // LastDay is absent because its switch was turned off; Alerts carries the new 4 weeks as
        // its WEEKS extra.
        assertEquals(mapOf("Alerts" to at(20, 4), "Expired" to at(7)), alarms())
    }

    @Test
    fun alarmsFollowDefaultsKeepLiveOnesUnlessForcedAndCancelSwitchedOff() {
        ProcessManager.initBackgroundLimitDateChecking(app)
        // With default preferences, Alerts is at 10:00 with 2 weeks, LastDay at 8:00 and Expired
        // at 11:00.
        assertEquals(mapOf("Alerts" to at(10, 2), "LastDay" to at(8), "Expired" to at(11)), alarms())

        val thisHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // commit() writes synchronously, so the next scheduling call reads the new hour and the
        // disabled expired switch.
        PreferencesManager.getSharedPref(app).edit().putInt(PreferencesManager.CLASSIC_NOTIFS_HOUR_ALIAS, thisHour)
            .putBoolean(PreferencesManager.EXPIRED_NOTIFS_ALIAS, false).commit()
        ProcessManager.initBackgroundLimitDateChecking(app)
        // Without forcing, the live Alerts alarm keeps its 10:00 time despite the new hour, while
        // the switched-off Expired alarm is cancelled.
        assertEquals(mapOf("Alerts" to at(10, 2), "LastDay" to at(8)), alarms())

        val now = System.currentTimeMillis()
        // Forcing moves Alerts to thisHour:00. That time has already passed this hour, so
        // at(thisHour) expects it tomorrow.
        ProcessManager.initBackgroundLimitDateChecking(app, true)
        ProcessManager.setLastDayAlarm(app, true)
        // The forced LastDay alarm is expected tomorrow at 8:00 whatever the current time, which
        // at(8) would not give before 8:00.
        assertEquals(mapOf("Alerts" to at(thisHour, 2), "LastDay" to listOf(1, 8, 0, -1)), alarms())
        // No alarm is scheduled in the past.
        assertTrue(scheduledAlarms().all { it.triggerAtTime >= now })
    }

    @Test
    fun remoteAdCountersReplaceTheTriggersOnlyWhenPositive() {
        // The triggers are shared static state; saving them here lets the finally block restore
        // them for later tests.
        val modif = AdManager.COUNTER_MODIF_AD_TRIGGER
        val synch = AdManager.COUNTER_SYNCH_AD_TRIGGER
        try {
            // The posted task runs only once launch() drives the main looper, so the values are in
            // place when the app starts.
            Handler(Looper.getMainLooper()).post {
                Firebase.remoteConfig.setDefaultsAsync(mapOf(FirebaseConfigData.counter_modif_ad_value.name to 30L, FirebaseConfigData.counter_cloud_synch_ad_value.name to -5L))
                Firebase.remoteConfig.fetchAndActivate()
            }
            launch()
            // 30 is positive, so it replaces the trigger; -5 is not, so the sync trigger keeps its
            // previous value.
            assertEquals(30, AdManager.COUNTER_MODIF_AD_TRIGGER)
            assertEquals(synch, AdManager.COUNTER_SYNCH_AD_TRIGGER)
        } finally {
            AdManager.COUNTER_MODIF_AD_TRIGGER = modif
            AdManager.COUNTER_SYNCH_AD_TRIGGER = synch
        }
    }
}
