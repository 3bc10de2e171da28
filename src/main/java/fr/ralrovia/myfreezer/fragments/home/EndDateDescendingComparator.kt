package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

/**
 * Compares by endDate. compareValues puts a null date before any date.
 */
class EndDateDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((first as Item).endDate, (second as Item).endDate)
    }
}
