/*
 * Reads Item and ItemImage records from the Couchbase Lite database and turns each result row into
 * a model object through fromMap. The list readers have DatabaseQueries build a query, convert its
 * rows into maps with getMapListFromQuery, and collect the models into a new mutable list. A
 * single image is fetched directly from DatabaseManager.database by a composed document id.
 */
package fr.ralrovia.myfreezer.managers

import com.couchbase.lite.Ordering

import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.DatabaseModels
import fr.ralrovia.myfreezer.database.DatabaseQueries
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage

class ItemDatabaseReader {

    companion object
    {
        // The limit pair is passed unchanged to the query builder; null is the default.
        fun getAllItems(limit: Pair<Int, Int>? = null): MutableList<Item> {
            // Results come sorted by the Item label key in ascending order.
            val orderBy = Ordering.property(Item.Companion.KEYS.label.toString()).ascending()

            val query = DatabaseQueries.getAllObjectFromTableByName(DatabaseModels.TABLE_NAMES.Item.name, orderBy, limit)

            val mutableItemList: MutableList<Item> = mutableListOf()

            // If no query is built, the empty list is returned.
            query?.let {
                val itemDataList = DatabaseQueries.getMapListFromQuery(it)
                // Models are appended in the order of the query's rows, so the sort order is kept.
                itemDataList.map { data ->
                    val item = Item().fromMap(data)
                    mutableItemList.add(item)
                }
            }


            return mutableItemList
        }

        fun getAllItemImages(limit: Pair<Int, Int>? = null): MutableList<ItemImage> {
            val orderBy = Ordering.property(Item.Companion.KEYS.label.toString()).ascending()

            val query = DatabaseQueries.getAllObjectFromTableByName(DatabaseModels.TABLE_NAMES.ItemImage.name, orderBy, limit)

            val mutableItemList: MutableList<ItemImage> = mutableListOf()

            query?.let {
                val itemDataList = DatabaseQueries.getMapListFromQuery(it)
                itemDataList.map { data ->
                    val item = ItemImage().fromMap(data)
                    mutableItemList.add(item)
                }
            }


            return mutableItemList
        }

        fun getAllItemImagesWithoutSynchValue(): MutableList<ItemImage> {

            // The match map pairs onlineSynchDate with null, so the query selects images whose
            // sync date matches null as getQueryMatchAllValuesByTable reads the map.
            val itemImageKeysAndValuesShouldMatch = mutableMapOf<String, Any?>(
                ItemImage.Companion.KEYS.onlineSynchDate.name to null
            )


            val query = DatabaseQueries.getQueryMatchAllValuesByTable(DatabaseModels.TABLE_NAMES.ItemImage.name, itemImageKeysAndValuesShouldMatch)

            val mutableItemList: MutableList<ItemImage> = mutableListOf()

            query?.let {
                val itemDataList = DatabaseQueries.getMapListFromQuery(it)
                itemDataList.map { data ->
                    val item = ItemImage().fromMap(data)
                    mutableItemList.add(item)
                }
            }


            return mutableItemList
        }


        fun getItemImageById(id: String): ItemImage? {

            // The id is the table's toString, then "@", then the given id: "ItemImage" with "42"
            // gives "ItemImage@42". A null database or a missing document returns null.
            val document = DatabaseManager.database?.getDocument(DatabaseModels.TABLE_NAMES.ItemImage.toString() + "@" + id)

            return document?.let {
                val data = document.toMap()
                ItemImage().fromMap(data)
            }
        }
    }

}
