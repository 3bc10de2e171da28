/*
 * Holds one stored food item and converts it to and from the key-value map that DatabaseManager
 * saves, using the KEYS entry names plus the shared table-name and id keys. Each item's picture
 * lives in a separate ItemImage document with the same id. getBitmapImage fetches that document
 * through ItemDatabaseReader only when no decoded bitmap is at hand, then reports back through
 * ImageListener. saveInDb writes only the item fields, while removeFromDatabase deletes both
 * documents.
 */
package fr.ralrovia.myfreezer.database.objects

import android.graphics.Bitmap
import fr.ralrovia.myfreezer.database.DatabaseConstants
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.DatabaseModels
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import java.io.Serializable
import kotlin.concurrent.thread

/**
 * Item row of the local database, mirrored as a map by map and fromMap; every field stays null
 * until set or read back.
 */
class Item : Serializable {

    /**
     * Not part of map, fromMap or copy; getBitmapImage fills it lazily.
     */
    var itemImage: ItemImage? = null

    var id: String? = null
    var label: String? = null
    var addedDate: Long? = null
    var endDate: Long? = null
    var quantity: Int? = null
    var isToEat: Boolean? = null
    var description: String? = null
    var isInWantedList: Boolean? = null
    var type: String? = null
    var isOpen: Boolean? = null
    var lastWeekReminderDone: Boolean? = null
    var onlineSynchDate: Long? = null

    companion object {
        /**
         * Entry names are the stored keys, so renaming one changes what map writes and fromMap
         * reads; toEat is the key for the isToEat field.
         */
        enum class KEYS {
            label,
            addedDate,
            endDate,
            quantity,
            toEat,
            description,
            isInWantedList,
            type,
            isOpen,
            lastWeekReminderDone,
            onlineSynchDate
        }
    }

    /**
     * Joins the table name and the id: id 42 gives "Item@42", and a null id gives "Item@null".
     */
    fun getIdWithTableName(): String {
        return DatabaseModels.TABLE_NAMES.Item.name + "@" + id
    }

    val typeAndLabelString: String
        get() = type + " " + label

    /**
     * DB access
     */
    val map: MutableMap<String, Any?> get() {
        val map: MutableMap<String, Any?> = HashMap()
        map[DatabaseConstants.Companion.KEYS.tableName.toString()] = DatabaseModels.TABLE_NAMES.Item.name
        map[DatabaseConstants.Companion.KEYS.id.toString()] = id
        map[KEYS.label.toString()] = label
        map[KEYS.addedDate.toString()] = addedDate
        map[KEYS.endDate.toString()] = endDate
        map[KEYS.quantity.toString()] = quantity
        map[KEYS.toEat.toString()] = isToEat
        map[KEYS.description.toString()] = description
        map[KEYS.isInWantedList.toString()] = isInWantedList
        map[KEYS.type.toString()] = type
        map[KEYS.isOpen.toString()] = isOpen
        map[KEYS.lastWeekReminderDone.toString()] = lastWeekReminderDone
        map[KEYS.onlineSynchDate.toString()] = onlineSynchDate
        return map
    }

    fun fromMap(map: Map<String, Any?>): Item {
        // Each value goes through toString before parsing, so an absent key or a null value
        // reaches the DatabaseManager getters as the string "null"; returns this so calls can be
        // chained.
        this.id = DatabaseManager.getStringValue(map[DatabaseConstants.Companion.KEYS.id.toString()].toString())
        this.label = DatabaseManager.getStringValue(map[KEYS.label.toString()].toString())
        this.addedDate = DatabaseManager.getLongValue(map[KEYS.addedDate.toString()].toString())
        this.endDate = DatabaseManager.getLongValue(map[KEYS.endDate.toString()].toString())
        this.quantity = DatabaseManager.getIntValue(map[KEYS.quantity.toString()].toString())
        this.isToEat = DatabaseManager.getBooleanValue(map[KEYS.toEat.toString()].toString())
        this.description = DatabaseManager.getStringValue(map[KEYS.description.toString()].toString())
        this.isInWantedList = DatabaseManager.getBooleanValue(map[KEYS.isInWantedList.toString()].toString())
        this.type = DatabaseManager.getStringValue(map[KEYS.type.toString()].toString())
        this.isOpen = DatabaseManager.getBooleanValue(map[KEYS.isOpen.toString()].toString())
        this.lastWeekReminderDone = DatabaseManager.getBooleanValue(map[KEYS.lastWeekReminderDone.toString()].toString())
        this.onlineSynchDate = DatabaseManager.getLongValue(map[KEYS.onlineSynchDate.toString()].toString())
        return this
    }

    /**
     * Update data
     */
    fun clearDataWhenNoQuantity() {
        // Quantity, label and isInWantedList stay as they are; only the end date and the three
        // flags are reset.
        this.endDate = null
        this.lastWeekReminderDone = false
        this.isToEat = false
        this.isOpen = false
    }

    fun resetAllSectionAttributes() {
        this.isOpen = false
        this.isInWantedList = false
        this.isToEat = false
    }

    // Loads the image from the database on a background thread when it is not cached yet
    fun getBitmapImage(listener: ImageListener) {
        // Everything below, including the listener calls, runs on this new thread rather than on
        // the caller's thread.
        thread {
            var image = imageBitmap()
            if (image != null) {
                listener.onDone(image)
                return@thread
            }
            // id must be set here; a null id throws on the worker thread, and then neither
            // listener method is called.
            itemImage = ItemDatabaseReader.getItemImageById(id!!)
            image = imageBitmap()
            if (image != null) {
                listener.onDone(image)
            } else {
                listener.onFail()
            }
        }
    }

    /**
     * Null when there is no itemImage or it yields no bitmap; otherwise returns its cached or
     * newly decoded bitmap.
     */
    private fun imageBitmap(): Bitmap? {
        itemImage?.apply {
            this.imageBitmap()?.let {
                return it
            }
        }
        return null
    }

    interface ImageListener {
        fun onDone(image: Bitmap)
        fun onFail()
    }

    override fun toString(): String {
        // Leaves out id, lastWeekReminderDone and onlineSynchDate.
        return "$label, $addedDate, $endDate, $quantity, $isToEat, $description, $isInWantedList, $type, $isOpen"
    }

    /**
     * Copies every stored field from item into this one but leaves itemImage as it was.
     */
    fun copy(item: Item) {
        this.id = item.id
        this.label = item.label
        this.addedDate = item.addedDate
        this.endDate = item.endDate
        this.quantity = item.quantity
        this.isToEat = item.isToEat
        this.description = item.description
        this.isInWantedList = item.isInWantedList
        this.type = item.type
        this.isOpen = item.isOpen
        this.lastWeekReminderDone = item.lastWeekReminderDone
        this.onlineSynchDate = item.onlineSynchDate
    }

    /**
     * DELETE
     */
    fun removeFromDatabase() {
        // The image document is deleted by the same id as the item, because both share it; a null
        // id is passed as an empty string.
        DatabaseManager.getInstance().deleteDocumentById(
            DatabaseModels.TABLE_NAMES.Item.name,
            id?:""
        )
        DatabaseManager.getInstance().deleteDocumentById(
            DatabaseModels.TABLE_NAMES.ItemImage.name,
            id?:""
        )
    }

    fun saveInDb() {
        // Stores only the item fields from map; the picture is not written here.
        DatabaseManager.getInstance().createAndSaveDocument(
            map,
        )
    }
}
