package fr.ralrovia.myfreezer.managers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date helpers working on millisecond timestamps in the device's time zone.
 */
class DateManager {

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY_IN_MILLIS = 24 * 60 * 60 * 1000L
        const val SIMPLE_DATE_PATTERN = "dd/MM/yyyy"
        const val SIMPLE_DATE_HOUR_PATTERN = "dd/MM/yyyy HH:mm"

        fun getCurrentTimestamp(): Long {
            return System.currentTimeMillis()
        }

        fun getCurrentDate(): Date {
            return Date(getCurrentTimestamp())
        }

        /**
         * Counts calendar days from the start date to the end date, whatever their hours: an end
         * date later today gives 0, tomorrow 1, yesterday -1.
         */
        fun getDaysNumberBetweenDates(startTimestamp: Long, endTimestamp: Long): Long {
            // Both ends go to midnight in the device's time zone, so a start at 23:00 and an end
            // at 01:00 the next day give 1, though only two hours apart.
            val start = getStartOfDay(startTimestamp).timeInMillis
            val end = getStartOfDay(endTimestamp).timeInMillis
            // Rounded so that a 23 or 25 hour day (daylight saving change) still counts as one.
            return Math.round((end - start).toDouble() / DAY_IN_MILLIS)
        }

        /**
         * True when dayBefore falls exactly dayNumber calendar days before date, e.g. the day
         * before an item's end date with a dayNumber of 1.
         */
        fun isDayBeforeByDayNumber(date: Calendar, dayBefore: Calendar, dayNumber: Int): Boolean {
            // dayBefore is the start, so the count is positive when dayBefore is earlier than
            // date.
            return getDaysNumberBetweenDates(dayBefore.timeInMillis, date.timeInMillis) == dayNumber.toLong()
        }

        /**
         * "dd/MM/yyyy", or "dd/MM/yyyy HH:mm" when withHour is set.
         */
        fun getSimpleStringDateFromTimestamp(timestamp: Long, withHour: Boolean = false): String {
            val pattern = if (withHour) SIMPLE_DATE_HOUR_PATTERN else SIMPLE_DATE_PATTERN
            // A new formatter is made on each call, since a SimpleDateFormat is not safe to share
            // between threads.
            return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
        }

        /**
         * Reads a "dd/MM/yyyy" text; gives null when it is not such a date.
         */
        fun getTimestampFromSimpleStringDate(date: String): Long? {
            return try {
                val format = SimpleDateFormat(SIMPLE_DATE_PATTERN, Locale.getDefault())
                // Non-lenient, so a 31st of February is rejected instead of rolling into March.
                format.isLenient = false
                // The result is midnight at the start of that day in the device's time zone.
                format.parse(date.trim())?.time
            } catch (e: Exception) {
                null
            }
        }

        private fun getStartOfDay(timestamp: Long): Calendar {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestamp
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar
        }
    }
}
