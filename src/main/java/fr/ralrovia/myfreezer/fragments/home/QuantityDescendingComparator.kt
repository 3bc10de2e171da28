package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

/**
 * Compares by quantity, largest first. Each argument is cast to Item, so other types throw.
 */
class QuantityDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((second as Item).quantity, (first as Item).quantity)
    }
}
