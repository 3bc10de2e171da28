/*
 * Checks reminders from the scheduled checks down to the screen they open, plus the rules behind
 * them. The boot broadcast must schedule three alarms, told apart by their CHECK_TYPE extra.
 * Firing each alarm posts its notifications, marks matching items as to eat and schedules the next
 * check a day later. Notification content intents are replayed into the activity, at launch or as
 * a new intent, to check the dialog and the selected tab. The ItemsManager checks are then called
 * directly against stored items, and DateManager's day count is tested across daylight-saving
 * changes with the default time zone swapped and restored.
 */
package fr.ralrovia.myfreezer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.services.NotifPushFirebaseService
import fr.ralrovia.myfreezer.ui.managers.NotificationsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

/**
 * Jobs 16 (reminders: boot, alarms, CheckLimitDateReceiver, notifications opening the app) and
 * 21 (push message), with ItemsManager's limit-date and reminder rules and DateManager's day count.
 */
class ReminderJobsTest : AppTest() {
    /**
     * Getters, so each access reads the current application and its shadows.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Defaults to noon on the day offset from today. Seconds and milliseconds are zeroed so only
     * the day, hour and minute matter.
     */
    private fun day(offset: Int, hour: Int = 12, minute: Int = 0) = Calendar.getInstance().apply {
        add(Calendar.DATE, offset)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun notification(id: Int): Notification = notifications.getNotification(id)
    /**
     * Reads a notification extra, such as its title or text, as a string.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    private fun ids(items: List<Item>) = items.map { it.id }.toSet()

    @Test
    fun alarmsAfterBootMarkItemsPostNotificationsThatOpenTheApp() {
        openDb()
        val now = System.currentTimeMillis()
        // Ten days ahead falls in the two-week limit, three days and one day ahead fall in the
        // last week, and one day ago is expired.
        saveItem("r-steak", "Steak") { endDate = now + 10 * DateManager.DAY_IN_MILLIS }
        saveItem("r-poulet", "Poulet") { endDate = day(3) }
        saveItem("r-pizza", "Pizza", "Plat") { endDate = day(1) }
        saveItem("r-glace", "Glace", "Dessert") { endDate = day(-1) }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // Maps each scheduled alarm to the check type carried in its pending intent.
        val set = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getStringExtra("CHECK_TYPE") }
        assertEquals(setOf("Alerts", "LastDay", "Expired"), set.keys)
        // Fires the three checks in a fixed order, idling after each so its notification is posted
        // before the next check runs.
        listOf("Alerts", "LastDay", "Expired").forEach { alarms.fireAlarm(set.getValue(it)); idle() }

        assertEquals("Date limite dans moins de 2 semaines", notification(NotificationsManager.LIMIT_DATE_NOTIF_ID).text(Notification.EXTRA_TITLE))
        assertEquals("Viande Steak", notification(NotificationsManager.LIMIT_DATE_NOTIF_ID).text(Notification.EXTRA_TEXT))
        // Both items due within the week are listed in the weekly reminder, and the one due
        // tomorrow also gets the last-day reminder.
        assertEquals("Plat Pizza, Viande Poulet", notification(NotificationsManager.LAST_WEEK_REMINDER_NOTIF_ID).text(Notification.EXTRA_TEXT))
        assertEquals("Plat Pizza", notification(NotificationsManager.LAST_DAY_REMINDER_NOTIF_ID).text(Notification.EXTRA_TEXT))
        assertEquals("Dessert Glace", notification(NotificationsManager.EXPIRED_NOTIF_ID).text(Notification.EXTRA_TEXT))
        // Firing does not drop alarms: all three are still scheduled, each for the next day.
        assertEquals(3, alarms.scheduledAlarms.size)
        alarms.scheduledAlarms.forEach { assertEquals(1L, DateManager.getDaysNumberBetweenDates(now, it.triggerAtTime)) }
        ItemsManager.initLocalItemsWithDb(true)
        // The checks marked the three items that are due soon; the expired item was only notified.
        assertEquals(setOf("r-steak", "r-poulet", "r-pizza"), ids(ItemsManager.getAllToEatItems()))

        notification(NotificationsManager.LIMIT_DATE_NOTIF_ID).contentIntent.send()
        // Launching with the intent the notification started opens the limit-date dialog on the
        // to-eat tab.
        launch(shadowOf(app).nextStartedActivity)
        waitFor("limit dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Only items from the limit check are named; Poulet came from the weekly reminder.
        assertTrue(message, "Viande Steak" in message && "Poulet" !in message)
        val navbar = activity.findViewById<BottomNavigationView>(R.id.navbar)
        assertEquals(R.id.action_toEatList, navbar.selectedItemId)
        ShadowDialog.getLatestDialog().dismiss()

        // Leaves the to-eat tab so the next notification has to bring it back.
        navbar.selectedItemId = R.id.action_toAllItems
        assertEquals(R.id.action_toAllItems, navbar.selectedItemId)
        notification(NotificationsManager.EXPIRED_NOTIF_ID).contentIntent.send()
        // Delivered to the running activity as a new intent instead of a fresh launch.
        controller!!.newIntent(shadowOf(app).nextStartedActivity)
        waitFor("to-eat tab") { navbar.selectedItemId == R.id.action_toEatList }
        assertEquals(listOf("Pizza", "Poulet", "Steak"), shownLabels().sorted())
    }

    @Test
    fun pushMessageBecomesTheOtherAppsNotification() {
        // The service is created directly, and the bundle uses the message's notification keys so
        // the message carries a title and a body.
        val service = Robolectric.buildService(NotifPushFirebaseService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Nouvelle appli"); putString("gcm.n.body", "Essayez-la")
        }))
        // The push is shown under the other-apps id and channel, with its title and body
        // unchanged.
        val posted = notification(NotificationsManager.OTHER_APPS_NOTIF_ID)
        assertEquals("Nouvelle appli", posted.text(Notification.EXTRA_TITLE))
        assertEquals("Essayez-la", posted.text(Notification.EXTRA_TEXT))
        assertEquals(NotificationsManager.OTHER_APPS_NOTIF_CHANNEL_ID, posted.channelId)
    }

    @Test
    fun endDateLimitTakesItemsWithinTheWeeksBeforeTheirEndOnce() {
        openDb()
        val now = System.currentTimeMillis()
        val week = 7 * DateManager.DAY_IN_MILLIS
        // One end date a minute inside the window, one a minute outside and one a minute in the
        // past, plus an item already marked and one with no end date.
        saveItem("l-in", "Dedans") { endDate = now + 2 * week - 60_000 }
        saveItem("l-later", "Plus tard") { endDate = now + 2 * week + 60_000 }
        saveItem("l-past", "Passé") { endDate = now - 60_000 }
        saveItem("l-marked", "Déjà") { endDate = now + week; isToEat = true }
        saveItem("l-none", "Sans date")
        // Two weeks takes only l-in; three weeks then takes l-later, and a second call returns
        // nothing, so each returned item is marked and never returned again. l-marked is never
        // returned but stays to eat.
        assertEquals(setOf("l-in"), ids(ItemsManager.checkEndDateLimit(2)))
        assertEquals(setOf("l-later"), ids(ItemsManager.checkEndDateLimit(3)))
        assertEquals(emptySet<String>(), ids(ItemsManager.checkEndDateLimit(3)))
        ItemsManager.initLocalItemsWithDb(true)
        assertEquals(setOf("l-in", "l-later", "l-marked"), ids(ItemsManager.getAllToEatItems()))
    }

    @Test
    fun remindersCountCalendarDaysWhateverTheHour() {
        openDb()
        // Times near midnight show that the checks count calendar days rather than 24-hour spans.
        saveItem("d-yesterday", "Hier") { endDate = day(-1, 23, 59) }
        saveItem("d-today", "Aujourd'hui") { endDate = day(0, 0, 1) }
        saveItem("d-tomorrow", "Demain") { endDate = day(1, 0, 1) }
        saveItem("d-2", "Deux jours") { endDate = day(2, 23, 59) }
        saveItem("d-7", "Sept jours") { endDate = day(7, 23, 59) }
        saveItem("d-8", "Huit jours") { endDate = day(8, 0, 1) }
        // Only the item due tomorrow is a last-day item. The weekly check takes today, two days
        // and seven days ahead, but not tomorrow's item already returned by the last-day check,
        // nor the item eight days ahead.
        assertEquals(setOf("d-tomorrow"), ids(ItemsManager.checkForLastDayReminder()))
        assertEquals(setOf("d-today", "d-2", "d-7"), ids(ItemsManager.checkForLastWeekReminder()))
        // Items already returned are not returned by a later call.
        assertEquals(emptySet<String>(), ids(ItemsManager.checkForLastWeekReminder()))
        // Expired covers yesterday and today at 00:01, which has already passed. This call marks
        // nothing, so d-yesterday never becomes to eat.
        assertEquals(setOf("d-yesterday", "d-today"), ids(ItemsManager.getAllExpiredItems()))
        ItemsManager.initLocalItemsWithDb(true)
        assertEquals(setOf("d-today", "d-tomorrow", "d-2", "d-7"), ids(ItemsManager.getAllToEatItems()))
    }

    @Test
    fun dayCountHoldsAcrossDaylightSavingChanges() {
        // The default zone is global, so it is restored in finally for the other tests.
        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
            // clear() zeroes every field first, and months are given from 1 and converted to
            // Calendar's 0-based month.
            fun at(y: Int, m: Int, d: Int, h: Int, min: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }
            val beforeSpring = at(2025, 3, 29, 23, 30)
            // Late evening to just after midnight two days on counts as 2 calendar days, even
            // though the spring change makes the span shorter than 48 hours.
            assertEquals(2L, DateManager.getDaysNumberBetweenDates(beforeSpring.timeInMillis, at(2025, 3, 31, 0, 10).timeInMillis))
            // The autumn change makes this span 25 hours, yet it still counts as one day.
            assertEquals(1L, DateManager.getDaysNumberBetweenDates(at(2025, 10, 25, 23, 30).timeInMillis, at(2025, 10, 26, 23, 30).timeInMillis))
            // A start later than the end gives a negative count.
            assertEquals(-1L, DateManager.getDaysNumberBetweenDates(at(2025, 3, 30, 0, 5).timeInMillis, beforeSpring.timeInMillis))
            // These two times are one calendar day apart though only two hours apart in time; two
            // times within the same day make the check false.
            assertTrue(DateManager.isDayBeforeByDayNumber(at(2025, 3, 31, 1, 0), at(2025, 3, 30, 23, 0), 1))
            assertTrue(!DateManager.isDayBeforeByDayNumber(at(2025, 3, 30, 1, 0), at(2025, 3, 30, 0, 30), 1))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
