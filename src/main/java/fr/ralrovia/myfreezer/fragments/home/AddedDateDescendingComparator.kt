package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

/**
 * Compares by addedDate, latest first; a null date comes after any date.
 */
class AddedDateDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((second as Item).addedDate, (first as Item).addedDate)
    }
}
