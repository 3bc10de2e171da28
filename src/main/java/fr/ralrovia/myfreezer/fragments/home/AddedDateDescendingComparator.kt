package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

/**
 * Compares by addedDate. compareValues puts a null date before any date.
 */
class AddedDateDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((first as Item).addedDate, (second as Item).addedDate)
    }
}
