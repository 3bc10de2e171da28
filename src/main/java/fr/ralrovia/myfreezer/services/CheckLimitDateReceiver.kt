/*
 * Runs the item date check named by a CheckType string extra, shows a notification for any
 * matching items, then calls the ProcessManager alarm setter for that check with true. The
 * database is opened from the context before the item queries run. Test does nothing and sets no
 * alarm.
 */
package fr.ralrovia.myfreezer.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.ui.managers.NotificationsManager

class CheckLimitDateReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Because this is a constant true, the LastDay and Expired branches always run their
         * checks.
         */
        const val MANAGE_PREMIUM_ALERTS = true
        /**
         * The extra's value must equal a CheckType constant name exactly, case included.
         */
        const val CHECK_TYPE_PARAM_KEY = "CHECK_TYPE"
        const val WEEKS_PARAM_KEY = "WEEKS"
    }

    enum class CheckType {
        Alerts, LastDay, Test, Expired
    }

    /**
     * A null intent makes the whole call do nothing. A null context still runs the item queries,
     * but skips opening the database, the notifications and the alarm calls.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            context?.let {
                DatabaseManager.getInstance().openOrCreateDatabase(it)
            }
            val action = intent.getStringExtra(CHECK_TYPE_PARAM_KEY) ?: ""
            LogManager.logDebug( "CheckDateBroadcast - onReceive : $action")
            // valueOf throws IllegalArgumentException for any name that matches no constant,
            // including the empty string that a missing extra produces.
            val checkType = CheckType.valueOf(action)

            when (checkType) {
                CheckType.Alerts -> {
                    val weeks = intent.getIntExtra(WEEKS_PARAM_KEY, PreferencesManager.LIMIT_TIME_WEEKS_DEFAULT_VALUE)
                    manageAlertsVerification(context, weeks)
                    context?.let {
                        ProcessManager.setClassicAlarm(it, true)
                    }
                }
                CheckType.LastDay -> {
                    if (MANAGE_PREMIUM_ALERTS) {
                        manageLastDayReminder(context)
                    }
                    context?.let {
                        ProcessManager.setLastDayAlarm(it, true)
                    }
                }
                CheckType.Test -> {
                }
                CheckType.Expired -> {
                    if (MANAGE_PREMIUM_ALERTS) {
                        manageExpiredAlert(context)
                    }
                    context?.let {
                        ProcessManager.setExpiredAlarm(it, true)
                    }
                }
            }
        }
    }

    private fun manageExpiredAlert(context: Context?) {
        val items = ItemsManager.getAllExpiredItems()
        if (items.isNotEmpty()) {
            context?.let {
                NotificationsManager.showExpiredItemsNotification(it, items)
            }
        }
    }

    /**
     * The weekly limit check leaves out items already shown in the last-week reminder. If the
     * reminder covered ids 1 and 2 and the limit check returns ids 1 and 3, only item 3 goes into
     * the limit notification.
     */
    private fun manageAlertsVerification(context: Context?, weeks: Int) {
        // Stays empty when the preference is off or the context is null, so the filter below then
        // keeps every limit item.
        var lastWeekItems = emptyList<Item>()
        context?.let {
            if (PreferencesManager.getLastWeekNotifPref(context)) {
                lastWeekItems = ItemsManager.checkForLastWeekReminder()
                if (lastWeekItems.isNotEmpty()) {
                    NotificationsManager.showLastWeekReminderNotification(it, lastWeekItems)
                }
            }
        }

        val endDateLimit = ItemsManager.checkEndDateLimit(weeks)
        if (endDateLimit.isNotEmpty()) {
            // Items already notified by the last week reminder are not notified again
            val filteredWithoutLastWeek = endDateLimit.filter { endDateItem ->
                lastWeekItems.find { it.id == endDateItem.id } == null
            }
            // When every limit item was already in the last-week reminder, no limit notification
            // is shown.
            if (filteredWithoutLastWeek.isNotEmpty()) {
                context?.let {
                    NotificationsManager.showLimitDateNotification(it, filteredWithoutLastWeek, weeks)
                }
            }
        }
    }

    private fun manageLastDayReminder(context: Context?) {
        val items = ItemsManager.checkForLastDayReminder()
        if (items.isNotEmpty()) {
            context?.let {
                NotificationsManager.showLastDayReminderNotification(it, items)
            }
        }
    }
}
