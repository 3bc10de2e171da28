/*
 * Keeps the app's user settings in one private SharedPreferences file and gives typed getters and
 * setters for them. Each value has a key constant and a default constant, and every getter returns
 * that default until the matching setter has stored something. Every method reopens the file
 * through getSharedPref, and every write goes through an editor and apply. Some values are read by
 * ProcessManager to schedule alarms, and the cloud id and last download date are reset together.
 */
package fr.ralrovia.myfreezer.managers

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * Holds no state of its own: everything lives in the companion object, so callers use the methods
 * without creating an instance.
 */
class PreferencesManager {
    companion object {
        /**
         * Name of the one preferences file that every accessor here opens.
         */
        const val SHARED_PREF_USER_ALIAS = "USER_PREFS"

        /** Fields Date Editor Style */
        const val DATE_EDITOR_STYLE_ALIAS = "date_editor_alias"
        const val DATE_EDITOR_STYLE_DEFAULT_VALUE = false

        /** Fields cloud info dialog is already shown */
        const val CLOUD_INFO_ALIAS = "cloud_info_dialog"
        const val CLOUD_INFO_DEFAULT_VALUE = false

        /** Fields cloud account creation limit */
        fun getCloudAccountCreationNb(context: Context): Int {
            // Returns 0 until setIncrementToCloudAccountCreationNb has run at least once.
            return getSharedPref(context).getInt(
                CLOUD_ACCOUNT_CREATION_NB_ALIAS,
                CLOUD_ACCOUNT_CREATION_DEFAULT_VALUE
            )
        }

        /** Fields cloud account last creation time*/
        fun getLastCloudAccountCreationTime(context: Context): Long {
            // A stored value of 0L means no creation time has been saved yet.
            return getSharedPref(context).getLong(
                LIMIT_CLOUD_ACCOUNT_CREATION_LAST_TIME_ALIAS,
                LIMIT_CLOUD_ACCOUNT_CREATION_LAST_TIME_DEFAULT_VALUE
            )
        }

        const val CLOUD_ACCOUNT_CREATION_NB_ALIAS = "limit_cloud_account_creation_nb"
        const val CLOUD_ACCOUNT_CREATION_DEFAULT_VALUE = 0
        const val LIMIT_CLOUD_ACCOUNT_CREATION_LAST_TIME_ALIAS = "limit_cloud_account_creation_last_time"
        const val LIMIT_CLOUD_ACCOUNT_CREATION_LAST_TIME_DEFAULT_VALUE = 0L
        const val CLOUD_ACCOUNT_CREATION_LIMIT = 2


        /** Fields Limit Times  */
        const val LIMIT_TIME_WEEKS_ALIAS = "limit_time_weeks_nb"
        /**
         * ProcessManager sends this number to the receiver as the weeks extra of the classic
         * alarm, so by default the check looks 2 weeks ahead.
         */
        const val LIMIT_TIME_WEEKS_DEFAULT_VALUE = 2

        /** Fields Expired Notification enable  */
        const val EXPIRED_NOTIFS_ALIAS = "expired_notifs_value"
        const val EXPIRED_NOTIFS_DEFAULT_VALUE = true

        /** Fields Lastweek Notification enable  */
        const val LASTWEEK_NOTIFS_ALIAS = "lastweek_notifs_value"
        const val LASTWEEK_NOTIFS_DEFAULT_VALUE = true

        /** Fields Lastday Notification enable  */
        const val LASTDAY_NOTIFS_ALIAS = "lastday_notifs_value"
        const val LASTDAY_NOTIFS_DEFAULT_VALUE = true

        /** Fields LastDay Alarm hour */
        const val LASTDAY_NOTIFS_HOUR_ALIAS = "lastday_notifs_hour_value"
        /**
         * The three hour defaults (8, 11 and 10) are written into Calendar.HOUR_OF_DAY by
         * ProcessManager, so stored values must stay within 0 to 23.
         */
        const val LASTDAY_NOTIFS_HOUR_DEFAULT_VALUE = 8

        /** Fields Expired Alarm hour */
        const val EXPIRED_NOTIFS_HOUR_ALIAS = "expired_notifs_hour_value"
        const val EXPIRED_NOTIFS_HOUR_DEFAULT_VALUE = 11

        /** Fields ClassicAlertHour  */
        const val CLASSIC_NOTIFS_HOUR_ALIAS = "classic_notifs_hour_value"
        const val CLASSIC_NOTIFS_HOUR_DEFAULT_VALUE = 10

        /** Fields last cloud Download Synch Date */
        const val LAST_DOWNLOAD_SYNCH_DATE_ALIAS = "last_download_synch_date"
        /**
         * 0L is also the value that resetCloudIdAndLastSynchDate writes back when the cloud id
         * changes.
         */
        const val LAST_DOWNLOAD_SYNCH_DATE_DEFAULT_VALUE = 0L

        /** Field CloudDBId  */
        const val USER_CLOUD_ID_ALIAS = "user_cloud_id"
        /**
         * An empty string here means no cloud id is stored.
         */
        const val USER_CLOUD_DEFAULT_VALUE: String = ""

        /** Field Cloud Activation Switch  */
        const val USER_CLOUD_ACTIVATION_ALIAS = "user_cloud_activation"
        const val USER_CLOUD_ACTIVATION_DEFAULT_VALUE = false

        /** Field quick photo mode  */
        const val QUICK_PHOTO_MODE_ALIAS = "quick_photo_mode"
        const val QUICK_PHOTO_MODE_DEFAULT_VALUE = true

        /** Field quick photo info already shown  */
        const val QUICK_PHOTO_INFO_ALIAS = "quick_photo_info"
        const val QUICK_PHOTO_INFO_DEFAULT_VALUE = false

        /** Field user unique id  */
        const val USER_UUID_ALIAS = "user_unique_uid"
        /**
         * An empty value makes getUserUuid create and store a new id.
         */
        const val USER_UUID_DEFAULT_VALUE = ""

        fun getSharedPref(context: Context): SharedPreferences {
            // Android returns the same SharedPreferences instance for the same name, so opening it
            // again in each method costs little, and all methods see one shared in-memory copy.
            return context.getSharedPreferences(SHARED_PREF_USER_ALIAS, Context.MODE_PRIVATE)
        }

        /** Cloud Info **/
        fun isCloudInfoDialogAlreadyShown(context: Context): Boolean {
            val userPrefs: SharedPreferences = getSharedPref(context)
            return userPrefs.getBoolean(CLOUD_INFO_ALIAS, CLOUD_INFO_DEFAULT_VALUE)
        }
        fun setCloudInfoDialogValue(context: Context, isAlreadyShown: Boolean) {
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            editor.putBoolean(CLOUD_INFO_ALIAS, isAlreadyShown)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a getter called right afterwards already sees the new value.
            editor.apply()
        }

        /**
         * Cloud account creation limit
         */

        fun setIncrementToCloudAccountCreationNb(context: Context) {
            // Reads the stored count, which is 0 if absent, and writes it back plus one. For
            // example, a stored 1 becomes 2.
            val lastValue = getCloudAccountCreationNb(context)
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            editor.putInt(CLOUD_ACCOUNT_CREATION_NB_ALIAS, lastValue + 1)
            editor.apply()
        }

        fun setLastCloudAccountCreationTime(context: Context, time:Long) {
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            editor.putLong(LIMIT_CLOUD_ACCOUNT_CREATION_LAST_TIME_ALIAS, time)
            editor.apply()
        }

        /**
         * Other app functions
         */

        fun getDateEditorStyle(context: Context): Boolean {
            return getSharedPref(context).getBoolean(DATE_EDITOR_STYLE_ALIAS, DATE_EDITOR_STYLE_DEFAULT_VALUE)
        }

        fun getWeeksTimeLeftPref(context: Context): Int {
            return getSharedPref(context).getInt(LIMIT_TIME_WEEKS_ALIAS, LIMIT_TIME_WEEKS_DEFAULT_VALUE)
        }

        fun getExpiredNotifsPref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(EXPIRED_NOTIFS_ALIAS, EXPIRED_NOTIFS_DEFAULT_VALUE)
        }

        fun getLastWeekNotifPref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(LASTWEEK_NOTIFS_ALIAS, LASTWEEK_NOTIFS_DEFAULT_VALUE)
        }

        fun getLastDayNotifPref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(LASTDAY_NOTIFS_ALIAS, LASTDAY_NOTIFS_DEFAULT_VALUE)
        }

        fun getClassicAlarmHourPref(context: Context): Int {
            return getSharedPref(context).getInt(CLASSIC_NOTIFS_HOUR_ALIAS, CLASSIC_NOTIFS_HOUR_DEFAULT_VALUE)
        }

        fun getLastDayAlarmHourPref(context: Context): Int {
            return getSharedPref(context).getInt(LASTDAY_NOTIFS_HOUR_ALIAS, LASTDAY_NOTIFS_HOUR_DEFAULT_VALUE)
        }

        fun getExpiredAlarmHourPref(context: Context): Int {
            return getSharedPref(context).getInt(EXPIRED_NOTIFS_HOUR_ALIAS, EXPIRED_NOTIFS_HOUR_DEFAULT_VALUE)
        }

        fun getLastDownloadSynchDate(context: Context): Long {
            return getSharedPref(context).getLong(LAST_DOWNLOAD_SYNCH_DATE_ALIAS, LAST_DOWNLOAD_SYNCH_DATE_DEFAULT_VALUE)
        }

        fun getCloudDbId(context: Context): String {
            // The platform getString result can be null, so the elvis operator ensures callers
            // always get a non-null string, which is empty when no id is stored.
            return getSharedPref(context).getString(USER_CLOUD_ID_ALIAS, USER_CLOUD_DEFAULT_VALUE)?: ""
        }

        fun getCloudActivationPref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(USER_CLOUD_ACTIVATION_ALIAS, USER_CLOUD_ACTIVATION_DEFAULT_VALUE)
        }

        fun getQuickPhotoModePref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(QUICK_PHOTO_MODE_ALIAS, QUICK_PHOTO_MODE_DEFAULT_VALUE)
        }

        fun getQuickPhotoInfoPref(context: Context): Boolean {
            return getSharedPref(context).getBoolean(QUICK_PHOTO_INFO_ALIAS, QUICK_PHOTO_INFO_DEFAULT_VALUE)
        }

        fun resetCloudIdAndLastSynchDate(context: Context, newId: String?) {
            // The new cloud id and the cleared download date go into one editor, so a single apply
            // stores both together. A null newId is stored as the empty default.
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            //Reset cloudId with new value
            editor.putString(USER_CLOUD_ID_ALIAS, newId ?: USER_CLOUD_DEFAULT_VALUE)
            //Reset last sync date to 0
            editor.putLong(LAST_DOWNLOAD_SYNCH_DATE_ALIAS, LAST_DOWNLOAD_SYNCH_DATE_DEFAULT_VALUE)
            editor.apply()
        }

        fun setCloudActivation(context: Context, isActivated: Boolean) {
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            editor.putBoolean(USER_CLOUD_ACTIVATION_ALIAS, isActivated)
            editor.apply()
        }

        fun getUserUuid(context: Context): String {
            // Returns the stored id, or the empty string if none is stored yet.
            val uuid = getSharedPref(context).getString(USER_UUID_ALIAS, USER_UUID_DEFAULT_VALUE)?:""
            // On the first call no id exists, so a random UUID is made and saved. Later calls
            // return that same value.
            if(uuid == ""){
                val newUuid = UUID.randomUUID().toString()
                val userPrefs: SharedPreferences = getSharedPref(context)
                val editor: SharedPreferences.Editor = userPrefs.edit()
                editor.putString(USER_UUID_ALIAS, newUuid)
                editor.apply()
                // The new value can be returned directly because apply has already placed it in
                // the in-memory preferences.
                return newUuid
            }
            return uuid
        }

        /** ViewItems list type  */
        fun saveListViewType(context: Context, isMosaic: Boolean) {
            val userPrefs: SharedPreferences = getSharedPref(context)
            val editor: SharedPreferences.Editor = userPrefs.edit()
            // The key is the name of the ItemsManager.SaveKeys.ListViewType enum entry, so
            // renaming that entry changes the key and the saved choice is no longer found.
            editor.putBoolean(ItemsManager.SaveKeys.ListViewType.name, isMosaic)
            editor.apply()
        }

        fun isMosaicViewType(context: Context): Boolean {
            // Returns false, meaning the non-mosaic view, until saveListViewType has stored a
            // value.
            return getSharedPref(context)
                .getBoolean(ItemsManager.SaveKeys.ListViewType.name, false)
        }
    }
}
