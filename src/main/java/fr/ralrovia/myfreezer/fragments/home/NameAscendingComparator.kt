/*
 * Sorts on the string "type:label" with plain string order, so "Meat:Beef" comes before
 * "Meat:Pork", which comes before "Veg:Leek".
 */
package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item
import kotlin.comparisons.compareValues

class NameAscendingComparator<T> : Comparator<T> {
    override fun compare(first: T?, second: T?): Int {
        return compareValues((first as Item).type + ":" + first.label, (second as Item).type + ":" + second.label)
    }
}
