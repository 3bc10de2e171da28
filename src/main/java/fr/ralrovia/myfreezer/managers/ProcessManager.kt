/*
 * Schedules the daily background checks on expiry dates as exact alarms that broadcast to
 * CheckLimitDateReceiver. The init method first creates the notification channels, then reads
 * which alarms already exist. It schedules the classic alarm and, depending on user preferences,
 * the last-day and expired alarms, or cancels them when their preference is off. Each alarm kind
 * has its own request code, so three PendingIntents built from the same receiver Intent stay
 * separate, and the hours and the weeks value come from PreferencesManager.
 */
package fr.ralrovia.myfreezer.managers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import fr.ralrovia.myfreezer.managers.LogManager.Companion.logDebug
import fr.ralrovia.myfreezer.services.CheckLimitDateReceiver
import fr.ralrovia.myfreezer.ui.managers.NotificationsManager

import java.util.Calendar

/**
 * Only the companion object holds behaviour. The nested enums are name constants.
 */
class ProcessManager {
    /**
     * Plain enum constants. Their names are the values that callers use.
     */
    enum class SendItemApp {
        myFreezer,
        myFridge,
        myPantry
    }

    enum class IntentActions {
        SEND_ITEM,
        DO_NOTHING
    }

    enum class FirebaseEvents {
        show_other_apps_market_toolbar,
        show_other_apps_market_action_snack,
        show_other_apps_market,
        rate_app,
        open_settings,
        showAdditionHelp,
        notifWeeksLimitOpened,
        notifLastWeekOpened,
        notifLastDayOpened,
        notifExpiredOpened,
        itemLimitDateDialogDone,
        cloud_click,
        dialogClosedByIcon,
        showCloudHelp,
        dbErrorOpening,
        cloudAccountCreation,
        cloudAccountConnection
    }

    /**
     * Every member is static, and no scheduling state is kept here: the set of live alarms is
     * found again by asking PendingIntent.
     */
    companion object {
        /** Fields simple Back alarm init boolean */
        const val BACK_ALARM_INIT_ALIAS = "back_alarms_init"
        const val BACK_ALARM_INIT_DEFAULT_VALUE = false

        /**
         * The request code is the only thing that tells the alarm PendingIntents apart. Reusing
         * one code for two alarm kinds would make the second replace the first.
         */
        const val REQUEST_CODE_ALERTS = 0
        const val REQUEST_CODE_LAST_DAY = 1
        const val REQUEST_CODE_TEST = 2
        const val REQUEST_CODE_EXPIRED_ALERT = 3

        /**
         * Initialize Alerts timing process for background looking.
         */
        fun initBackgroundLimitDateChecking(context: Context, forceInit : Boolean = false){
            // With forceInit set to false, only missing alarms are created, so calling this
            // repeatedly does not shift alarms that already exist. With forceInit set to true, all
            // enabled alarms are set again, which applies changed hours.
            logDebug("initBackgroundLimitDateChecking")

            //Create notification channels
            this.createAllNotifChannels(context)

            //get Notification Alarms Status
            val isClassicAliveBefore = this.isAlertAlive(context, REQUEST_CODE_ALERTS)
            // These checks must run before any set call below, because the set calls create the
            // PendingIntents that isAlertAlive looks for.
            val isLastDayAliveBefore = this.isAlertAlive(context, REQUEST_CODE_LAST_DAY)
            val isExpiredAliveBefore = this.isAlertAlive(context, REQUEST_CODE_EXPIRED_ALERT)

            logDebug("Alarms status : classic:$isClassicAliveBefore lastDay:$isLastDayAliveBefore expired:$isExpiredAliveBefore")

            //Get Alarm manager
            val alarmManager = getAlarmManager(context)

            //Classic Alarm
            if(!isClassicAliveBefore || forceInit)
                // The classic alarm does not depend on a notification preference. It is scheduled
                // whenever it is missing or forced.
                this.setClassicAlarm(context, false)

            //LastDay Alarm
            if (PreferencesManager.getLastDayNotifPref(context)) {
                // The alarm is enabled, so it is created if missing or forced. An existing alarm
                // is left alone otherwise.
                if(!isLastDayAliveBefore || forceInit)
                    this.setLastDayAlarm(context, false)
            } else {
                // The alarm is disabled, so any existing one is cancelled. AlarmManager matches
                // the cancel by request code and receiver Intent, not by extras.
                if (isLastDayAliveBefore) {
                    //Cancel lastDayAlarmIntent
                    alarmManager?.cancel(
                        PendingIntent.getBroadcast(
                            context, REQUEST_CODE_LAST_DAY, this.getLimitDateIntent(context),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    logDebug( "Process Manager : lastDayAlarmIntent cancelled")
                }
            }

            //Expired Recurring Alarm
            if (PreferencesManager.getExpiredNotifsPref(context)) {
                // Same rule as the last-day alarm, applied to the expired alarm with its own
                // request code.
                if(!isExpiredAliveBefore || forceInit)
                    this.setExpiredAlarm(context, false)
            } else {
                if (isExpiredAliveBefore) {
                    //Cancel expiredAlarmIntent
                    alarmManager?.cancel(
                        PendingIntent.getBroadcast(
                            context, REQUEST_CODE_EXPIRED_ALERT, this.getLimitDateIntent(context),
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                    logDebug("Process Manager : expiredAlarmIntent cancelled")
                }
            }
        }

        /**
         * Start Classic business. One time per day at customized hour.
         */
        fun setClassicAlarm(context: Context, forNextDay : Boolean = false) {
            //Get Alarm manager
            val alarmManager = getAlarmManager(context)

            // The calendar starts at the current time. Only the hour and minute are replaced, and
            // the seconds and milliseconds keep their current values.
            val calendar = Calendar.getInstance()
            // Delay to select hour of the day
            calendar[Calendar.HOUR_OF_DAY] = PreferencesManager.getClassicAlarmHourPref(context)
            calendar[Calendar.MINUTE] = 0
            // Example: with the hour set to 10 and the time now 14:30, today at 10:00 has passed,
            // so the alarm moves to 10:00 tomorrow. At 07:00 it stays today.
            moveToNextDayIfNeeded(calendar, forNextDay)

            val intent = getLimitDateIntent(context)

            //Send limit date delay in weeks as intent extra
            intent.putExtra(CheckLimitDateReceiver.WEEKS_PARAM_KEY, PreferencesManager.getWeeksTimeLeftPref(context))
            // Extras do not count when PendingIntents are matched, so these extras change only
            // what the receiver reads, not which alarm this is.
            intent.putExtra(
                CheckLimitDateReceiver.CHECK_TYPE_PARAM_KEY,
                CheckLimitDateReceiver.CheckType.Alerts.name
            ) //Type of check wanted

            // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with this
            // code. Setting an alarm with it replaces the earlier alarm instead of adding a second
            // one.
            val limitDateIntent = PendingIntent.getBroadcast(
                context, REQUEST_CODE_ALERTS, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            // This is a single exact alarm that can fire while the device is idle and wakes it at
            // wall-clock time. It does not repeat, so a later run needs another call, for which
            // forNextDay is provided.
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                limitDateIntent
            )

            logDebug("Process Manager : alertAlarmIntent set : " + DateManager.getSimpleStringDateFromTimestamp(calendar.timeInMillis, true))
        }

        /**
         * Moves the alarm to tomorrow when forNextDay is set, or when its hour has already passed
         * today, so it does not fire at once.
         */
        private fun moveToNextDayIfNeeded(calendar: Calendar, forNextDay: Boolean) {
            // When forNextDay is true, one day is always added, even if today's hour is still
            // ahead.
            if (forNextDay || calendar.timeInMillis < System.currentTimeMillis()) {
                calendar.add(Calendar.DATE, 1)
            }
        }

        /**
         * Start LastDay business. One time per day at customized hour.
         */
        fun setLastDayAlarm(context: Context, forNextDay : Boolean = false) {
            //Get Alarm manager
            val alarmManager = getAlarmManager(context)

            // Built the same way as the classic alarm, but with the last-day hour and without the
            // weeks extra.
            val calendar = Calendar.getInstance()
            // Delay to select hour of the day
            calendar[Calendar.HOUR_OF_DAY] = PreferencesManager.getLastDayAlarmHourPref(context)
            calendar[Calendar.MINUTE] = 0
            moveToNextDayIfNeeded(calendar, forNextDay)

            val intent = getLimitDateIntent(context)
            intent.putExtra(
                CheckLimitDateReceiver.CHECK_TYPE_PARAM_KEY,
                CheckLimitDateReceiver.CheckType.LastDay.name
            ) //Type of check wanted

            // REQUEST_CODE_LAST_DAY is the code that initBackgroundLimitDateChecking uses to
            // cancel this alarm, so the two must stay the same.
            val lastDayAlarmIntent = PendingIntent.getBroadcast(
                context, REQUEST_CODE_LAST_DAY, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                lastDayAlarmIntent
            )
            logDebug("Process Manager : lastDayAlarmIntent set : " + DateManager.getSimpleStringDateFromTimestamp(calendar.timeInMillis, true))
        }

        /**
         * Start Expired Recurring business. One time per day at customized hour.
         */
        fun setExpiredAlarm(context: Context, forNextDay: Boolean = false) {
            //Get Alarm manager
            val alarmManager = getAlarmManager(context)

            // Built the same way, using the expired-alarm hour and the Expired check type.
            val calendar = Calendar.getInstance()
            // Delay to select hour of the day
            calendar[Calendar.HOUR_OF_DAY] = PreferencesManager.getExpiredAlarmHourPref(context)
            calendar[Calendar.MINUTE] = 0
            moveToNextDayIfNeeded(calendar, forNextDay)

            val intent = getLimitDateIntent(context)
            intent.putExtra(
                CheckLimitDateReceiver.CHECK_TYPE_PARAM_KEY,
                CheckLimitDateReceiver.CheckType.Expired.name
            ) //Type of check wanted

            // Uses REQUEST_CODE_EXPIRED_ALERT, the same code checked and cancelled in
            // initBackgroundLimitDateChecking.
            val expiredAlarmIntent = PendingIntent.getBroadcast(
                context, REQUEST_CODE_EXPIRED_ALERT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager?.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                calendar.timeInMillis,
                expiredAlarmIntent
            )
            logDebug("Process Manager : expiredAlarmIntent set : " + DateManager.getSimpleStringDateFromTimestamp(calendar.timeInMillis, true))
        }

        /**
         * Create all needed notification channels
         */
        private fun createAllNotifChannels(context: Context){
            //Initialize Notif Channels
            NotificationsManager.createLimitDateNotificationChannel(context)
            // All channels are created on each initialisation, before any alarm is set, so
            // notifications sent by the receiver have their channels ready.
            NotificationsManager.createOtherAppNotificationChannel(context)
            NotificationsManager.createLastWeekReminderNotificationChannel(context)
            NotificationsManager.createLastDayReminderNotificationChannel(context)
            NotificationsManager.createProductsExpiredChannel(context)

        }

        /**
         * Bare Intent without extras. It is used to build, look up and cancel every alarm, which
         * works because extras are ignored when PendingIntents are matched.
         */
        private fun getLimitDateIntent(context: Context) = Intent(context, CheckLimitDateReceiver::class.java)

        private fun getAlarmManager(context: Context) : AlarmManager?{
            //Get Alarm manager
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE)
            // When the system service is not an AlarmManager, null is returned, and every caller
            // then skips scheduling or cancelling through its safe call.
            return if (alarmManager is AlarmManager) alarmManager else null
        }

        private fun isAlertAlive(context: Context, requestCode:Int): Boolean{
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only checks
            // whether one exists for this request code and receiver Intent.
            return PendingIntent.getBroadcast(context, requestCode, getLimitDateIntent(context), PendingIntent.FLAG_NO_CREATE) != null
        }
    }
}
