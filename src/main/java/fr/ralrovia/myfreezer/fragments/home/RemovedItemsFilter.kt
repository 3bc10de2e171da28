/*
 * Returns true for an item whose id is in removedItemsId, using exact string match.
 */
package fr.ralrovia.myfreezer.fragments.home

import fr.ralrovia.myfreezer.database.objects.Item

class RemovedItemsFilter(private val removedItemsId: List<String>) : (Item) -> Boolean {
    override fun invoke(item: Item): Boolean {
        return removedItemsId.contains(item.id)
    }
}
