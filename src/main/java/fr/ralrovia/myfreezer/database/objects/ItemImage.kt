/*
 * Keeps one item picture as a base64 string under the same id as its Item. It converts the picture
 * to and from the database map and from ItemImageExport, and decodes it to a Bitmap only on first
 * request.
 */
package fr.ralrovia.myfreezer.database.objects

import android.graphics.Bitmap
import fr.ralrovia.myfreezer.database.DatabaseConstants
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.DatabaseModels
import fr.ralrovia.myfreezer.managers.ImageManager
import java.io.Serializable

class ItemImage() : Serializable {

    companion object {
        enum class KEYS {
            image,
            onlineSynchDate
        }
    }

    var id:String? = null
    var image: String? = null
    var onlineSynchDate: Long? = null

    /**
     * Decoded once from image and cached; it is not stored by map, nor written in the JSON or
     * a serialized Item.
     */
    @Transient
    private var bitmap: Bitmap? = null

    fun getIdWithTableName(): String {
        return DatabaseModels.TABLE_NAMES.ItemImage.name + "@" + id
    }

    fun imageBitmap(): Bitmap? {
        // The cached bitmap is checked first; if decoding yields null, nothing is cached and a
        // later call decodes again.
        var bitmap = bitmap
        if (bitmap != null) {
            return bitmap
        }
        image?.let {
            bitmap = ImageManager.getBitmapFromB64String(it)
            this.bitmap = bitmap
            return bitmap
        }?:run{
            return null
        }
    }

    /**
     * DB Access
     */
    constructor(itemImageExport: ItemImageExport) : this() {
        this.id = itemImageExport.id
        // An empty export string leaves image null, so imageBitmap returns null; onlineSynchDate
        // is never taken from the export and stays null.
        if (itemImageExport.image != "")
            this.image = itemImageExport.image
    }

    val map: MutableMap<String, Any?> get() {
        val map: MutableMap<String, Any?> = HashMap()
        map[DatabaseConstants.Companion.KEYS.tableName.toString()] = DatabaseModels.TABLE_NAMES.ItemImage.name
        map[DatabaseConstants.Companion.KEYS.id.toString()] = id
        map[KEYS.image.toString()] = image
        map[KEYS.onlineSynchDate.toString()] = onlineSynchDate
        return map
    }

    fun fromMap(map: Map<String, Any?>): ItemImage {
        // Parses values through strings in the same way as Item.fromMap; bitmap is not cleared, so
        // a picture decoded earlier stays cached.
        this.id = DatabaseManager.getStringValue(map[DatabaseConstants.Companion.KEYS.id.toString()].toString())
        this.image = DatabaseManager.getStringValue(map[KEYS.image.toString()].toString())
        this.onlineSynchDate = DatabaseManager.getLongValue(map[KEYS.onlineSynchDate.toString()].toString())
        return this
    }
}
