package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

/**
 * Sorts on "type:label" in reverse order, so items group by type first, then by label.
 */
class NameDescendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((second as Item).type + ":" + second.label, (first as Item).type + ":" + first.label)
    }
}
