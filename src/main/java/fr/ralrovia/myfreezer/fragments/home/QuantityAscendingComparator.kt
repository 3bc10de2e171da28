/*
 * Orders items by quantity, smallest first, so 2 comes before 5; each argument is cast to Item.
 */
package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

class QuantityAscendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((first as Item).quantity, (second as Item).quantity)
    }
}
