/*
 * Builds and posts the app's status-bar notifications and registers the notification channels they
 * are posted to. Each item-based show function puts the ids of the given items into a string-array
 * extra under its own key. It wraps an Intent to MainActivity in a PendingIntent whose request
 * code equals the notification id, and hands a title and a comma-joined "type label" text to the
 * private showNotification, which posts through NotificationManagerCompat. Each kind has a fixed
 * notification id and channel, so posting a kind again replaces the earlier notification and
 * refreshes its pending intent's extras. On Android 8.0 and later the matching create function
 * must run before posting, because a notification sent to a channel that does not exist is not
 * shown.
 */
package fr.ralrovia.myfreezer.ui.managers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.objects.Item

/**
 * Holds only a companion object, so every member is called statically, as in
 * NotificationsManager.showExpiredItemsNotification(context, items).
 */
class NotificationsManager {

    companion object {

        /**
         * Each channel id must be identical to the one registered by its create function below, or
         * notifications posted under it go nowhere on Android 8.0 and later.
         */
        const val LIMIT_DATE_NOTIF_CHANNEL_ID = "limitDateChannelId"
        const val OTHER_APPS_NOTIF_CHANNEL_ID = "otherAppsChannelId"
        const val LAST_WEEK_REMINDER_NOTIF_CHANNEL_ID = "lastWeekReminderChannelId"
        const val LAST_DAY_REMINDER_NOTIF_CHANNEL_ID = "lastDayReminderChannelId"
        const val EXPIRED_NOTIF_CHANNEL_ID = "expiredChannelId"

        /**
         * These ids also serve as PendingIntent request codes. The intents differ only in extras,
         * which do not make pending intents distinct, so unique codes keep FLAG_UPDATE_CURRENT
         * from overwriting one kind's extras with another's.
         */
        const val LIMIT_DATE_NOTIF_ID = 0
        const val OTHER_APPS_NOTIF_ID = 1
        const val LAST_WEEK_REMINDER_NOTIF_ID = 2
        const val LAST_DAY_REMINDER_NOTIF_ID = 3
        const val EXPIRED_NOTIF_ID = 4

        /**
         * Keys under which the item-id arrays travel in the launch intent; the code reading the
         * intent must use the same strings.
         */
        const val CHECK_LIMIT_DATE_EXTRA_KEY = "limitDateExtraKey"
        const val LAST_WEEK_REMINDER_EXTRA_KEY = "lastWeekReminderExtraKey"
        const val LAST_DAY_REMINDER_EXTRA_KEY = "lastDayReminderExtraKey"
        const val EXPIRED_REMINDER_EXTRA_KEY = "expiredReminderExtraKey"

        /**
         * Posts the last-week reminder for itemsList. A tap opens MainActivity with those item ids
         * under LAST_WEEK_REMINDER_EXTRA_KEY.
         */
        fun showLastWeekReminderNotification(context: Context, itemsList: List<Item>) {

            //Create array list containing items ID
            val itemsArray: MutableList<String> = mutableListOf()
            // A null id becomes an empty string, so the array keeps one entry per item in the same
            // order as itemsList.
            itemsList.forEach { item ->
                itemsArray.add(item.id ?: "")
            }

            //Prepare pending intent that will be called when click on notification
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(LAST_WEEK_REMINDER_EXTRA_KEY, itemsArray.toTypedArray())
            // If MainActivity is already in the task, the activities above it are closed instead
            // of a new copy stacking on top.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, so a tap always delivers the latest id list.
            val pendingIntent =
                PendingIntent.getActivity(context, LAST_WEEK_REMINDER_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // joinToString uses ", " as separator: items typed "Meat"/"Fish" and labelled
            // "Steak"/"Cod" give "Meat Steak, Fish Cod". An empty list gives empty text.
            showNotification(
                context,
                pendingIntent,
                context.getString(R.string.notif_last_week_reminder_title),
                itemsList.joinToString {
                    "${it.type} ${it.label}"
                },
                LAST_WEEK_REMINDER_NOTIF_ID,
                LAST_WEEK_REMINDER_NOTIF_CHANNEL_ID
            )
        }

        /**
         * Same flow as the last-week reminder, with the last-day extra key, notification id and
         * channel.
         */
        fun showLastDayReminderNotification(context: Context, itemsList: List<Item>) {

            //Create array list containing items ID
            val itemsArray: MutableList<String> = mutableListOf()
            itemsList.forEach { item ->
                itemsArray.add(item.id ?: "")
            }

            //Prepare pending intent that will be called when click on notification
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(LAST_DAY_REMINDER_EXTRA_KEY, itemsArray.toTypedArray())
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent =
                PendingIntent.getActivity(context, LAST_DAY_REMINDER_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            showNotification(
                context,
                pendingIntent,
                context.getString(R.string.notif_last_day_reminder_title),
                itemsList.joinToString {
                    "${it.type} ${it.label}"
                },
                LAST_DAY_REMINDER_NOTIF_ID,
                LAST_DAY_REMINDER_NOTIF_CHANNEL_ID
            )
        }

        /**
         * Unlike the other item functions, null ids stay null here, so the extra is an
         * Array<String?> with one entry per item.
         */
        fun showExpiredItemsNotification(context: Context, itemsList: List<Item>) {

            //Create array list containing items ID
            val itemsArray: MutableList<String?> = itemsList.map { it.id }.toMutableList()

            //Prepare pending intent that will be called when click on notification
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXPIRED_REMINDER_EXTRA_KEY, itemsArray.toTypedArray())
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent =
                PendingIntent.getActivity(context, EXPIRED_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            showNotification(context,
                pendingIntent,
                context.getString(R.string.notif_expired_reminder_title),
                itemsList.joinToString {
                    "${it.type} ${it.label}"
                },
                EXPIRED_NOTIF_ID,
                EXPIRED_NOTIF_CHANNEL_ID
            )
        }

        /**
         * Same flow as the reminders, but the title carries limitValue in place of the "*number*"
         * placeholder.
         */
        fun showLimitDateNotification(context: Context, itemsList: List<Item>, limitValue: Int) {

            //Create array list containing items ID
            val itemsArray: MutableList<String> = mutableListOf()
            itemsList.forEach { item ->
                itemsArray.add(item.id ?: "")
            }

            //Prepare pending intent that will be called when click on notification
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(CHECK_LIMIT_DATE_EXTRA_KEY, itemsArray.toTypedArray())
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent =
                PendingIntent.getActivity(context, LIMIT_DATE_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            showNotification(
                context,
                pendingIntent,
                context.getString(R.string.notif_limit_date_title).replace("*number*", limitValue.toString()),
                itemsList.joinToString {
                    "${it.type} ${it.label}"
                },
                LIMIT_DATE_NOTIF_ID,
                LIMIT_DATE_NOTIF_CHANNEL_ID
            )
        }

        /**
         * Carries no extras, so a tap only brings MainActivity forward. Title and content are
         * shown exactly as passed.
         */
        fun showOtherAppsNotification(context: Context, title: String, content: String) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val pendingIntent =
                PendingIntent.getActivity(context, OTHER_APPS_NOTIF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            showNotification(
                context,
                pendingIntent,
                title,
                content,
                OTHER_APPS_NOTIF_ID,
                OTHER_APPS_NOTIF_CHANNEL_ID
            )
        }

        /**
         * Shared by all show functions. setAutoCancel removes the notification when it is tapped.
         * PRIORITY_DEFAULT only matters below Android 8.0; from 8.0 the channel's importance
         * applies instead.
         */
        private fun showNotification(
            context: Context,
            pendingIntent: PendingIntent,
            title: String,
            content: String,
            notifId: Int,
            channelId: String
        ) {
            //Build notification
            val builder =
                NotificationCompat
                    .Builder(context, channelId)
                    .setSmallIcon(R.drawable.notif_app_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)

            //Display notification
            val notificationManager = NotificationManagerCompat.from(context)
            // Reusing notifId replaces any notification of the same kind still showing rather than
            // adding a second one.
            notificationManager.notify(notifId, builder.build())
        }

        /**
         * Registers the limit-date channel; below Android 8.0 channels do not exist and nothing
         * happens. Calling it again with the same id creates no duplicate, so it can run at every
         * start.
         */
        fun createLimitDateNotificationChannel(context: Context) {
            //Create a notification channel if SDK >= OREO (when needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notif_channel_limit_date_title)
                val descriptionText = context.getString(R.string.notif_channel_limit_date_description)
                // High importance lets these notifications make a sound and pop up on screen; once
                // a channel exists, the app can no longer raise its importance.
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(LIMIT_DATE_NOTIF_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Registers the last-week reminder channel, in the same way as the limit-date channel.
         */
        fun createLastWeekReminderNotificationChannel(context: Context) {
            //Create a notification channel if SDK >= OREO (when needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notif_channel_last_week_reminder_title)
                val descriptionText = context.getString(R.string.notif_channel_last_week_reminder_description)
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(LAST_WEEK_REMINDER_NOTIF_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Registers the last-day reminder channel, in the same way as the limit-date channel.
         */
        fun createLastDayReminderNotificationChannel(context: Context) {
            //Create a notification channel if SDK >= OREO (when needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notif_channel_last_day_reminder_title)
                val descriptionText = context.getString(R.string.notif_channel_last_day_reminder_description)
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(LAST_DAY_REMINDER_NOTIF_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Registers the channel used by showOtherAppsNotification, in the same way as the
         * limit-date channel.
         */
        fun createOtherAppNotificationChannel(context: Context) {
            //Create a notification channel if SDK >= OREO (when needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notif_channel_other_apps_title)
                val descriptionText = context.getString(R.string.notif_channel_other_apps_description)
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(OTHER_APPS_NOTIF_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Registers the channel used by showExpiredItemsNotification, in the same way as the
         * limit-date channel.
         */
        fun createProductsExpiredChannel(context: Context) {
            //Create a notification channel if SDK >= OREO (when needed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.notif_channel_expired_title)
                val descriptionText = context.getString(R.string.notif_channel_expired_description)
                val importance = NotificationManager.IMPORTANCE_HIGH

                val channel = NotificationChannel(EXPIRED_NOTIF_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                // Register the channel with the system
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }
    }
}
