// Working replacement for Couchbase Lite's Database (com.couchbase.lite): a document store kept
// in memory and persisted as one JSON file per document (written with gson) in
// "<config.directory>/<name>.cblite2/", with change listeners called on the main thread.
package com.couchbase.lite

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

class CouchbaseLiteException(message: String, cause: Throwable? = null) : Exception(message, cause)

class DatabaseConfiguration(context: Context) {
    var directory: String = context.filesDir.absolutePath
}

class DatabaseChange internal constructor(val database: Database, val documentIDs: List<String>)

fun interface DatabaseChangeListener {
    fun changed(change: DatabaseChange)
}

class ListenerToken internal constructor(internal val listener: DatabaseChangeListener)

/**
 * Documents live as one JSON file each, with a copy in memory, unlike the library, which keeps a
 * database in a SQLite file inside the .cblite2 folder.
 */
class Database(val name: String, config: DatabaseConfiguration) {
    private val dir = File(config.directory, "$name.cblite2")
    private val docs = LinkedHashMap<String, Map<String, Any?>>()
    private val sequences = HashMap<String, Long>()
    private val listeners = CopyOnWriteArrayList<ListenerToken>()
    private var lastSequence = 0L
    @Volatile
    private var open = true

    init {
        if (!dir.isDirectory && !dir.mkdirs()) throw CouchbaseLiteException("Cannot create the database folder $dir")
        try {
            dir.listFiles { file -> file.name.endsWith(".json") }.orEmpty()
                .map { JsonParser.parseString(it.readText()).asJsonObject }
                .sortedBy { it["seq"].asLong }
                .forEach {
                    val id = it["id"].asString
                    @Suppress("UNCHECKED_CAST")
                    docs[id] = fromJson(it["props"]) as Map<String, Any?>
                    sequences[id] = it["seq"].asLong
                    lastSequence = maxOf(lastSequence, it["seq"].asLong)
                }
        } catch (e: Exception) {
            throw CouchbaseLiteException("Cannot read the database in $dir", e)
        }
    }

    /** The database folder, or null once the database is closed. */
    val path: String?
        get() = if (open) dir.path + File.separator else null

    @Synchronized
    fun getDocument(id: String): Document? {
        checkOpen()
        return docs[id]?.let { Document(id, it) }
    }

    fun save(document: MutableDocument) {
        synchronized(this) {
            checkOpen()
            val props = document.toMap()
            // A document keeps the sequence of its first save, so saving it again does not move it
            // in load order; in the library each save gives the document a new, higher sequence.
            val seq = sequences.getOrPut(document.id) { ++lastSequence }
            val json = JsonObject()
            json.addProperty("id", document.id)
            json.addProperty("seq", seq)
            json.add("props", gson.toJsonTree(props))
            try {
                val temp = File(dir, fileName(document.id) + ".tmp")
                temp.writeText(gson.toJson(json))
                if (!temp.renameTo(File(dir, fileName(document.id)))) throw CouchbaseLiteException("Cannot write ${document.id}")
            } catch (e: java.io.IOException) {
                throw CouchbaseLiteException("Cannot write ${document.id}", e)
            }
            docs[document.id] = props
        }
        notifyChange(document.id)
    }

    fun delete(document: Document) {
        synchronized(this) {
            checkOpen()
            if (docs.remove(document.id) == null) return
            sequences.remove(document.id)
            File(dir, fileName(document.id)).delete()
        }
        notifyChange(document.id)
    }

    /** Closes the database and removes its folder. */
    @Synchronized
    fun delete() {
        checkOpen()
        close()
        dir.deleteRecursively()
    }

    @Synchronized
    fun close() {
        open = false
        listeners.clear()
    }

    fun addChangeListener(listener: DatabaseChangeListener): ListenerToken =
        ListenerToken(listener).also { listeners.add(it) }

    fun removeChangeListener(token: ListenerToken) {
        listeners.remove(token)
    }

    /** The stored documents' properties, for queries; the maps are never changed in place. */
    @Synchronized
    internal fun snapshot(): List<Map<String, Any?>> {
        checkOpen()
        return docs.values.toList()
    }

    private fun checkOpen() {
        if (!open) throw CouchbaseLiteException("The database $name is closed")
    }

    private fun notifyChange(id: String) {
        if (listeners.isEmpty()) return
        val change = DatabaseChange(this, listOf(id))
        Handler(Looper.getMainLooper()).post {
            if (open) listeners.forEach { it.listener.changed(change) }
        }
    }

    private fun fileName(id: String) = URLEncoder.encode(id, "UTF-8") + ".json"

    private companion object {
        val gson = GsonBuilder().serializeNulls().create()

        fun fromJson(element: JsonElement): Any? = when {
            element.isJsonNull -> null
            element.isJsonArray -> element.asJsonArray.map { fromJson(it) }
            element.isJsonObject -> element.asJsonObject.entrySet().associateTo(LinkedHashMap()) { it.key to fromJson(it.value) }
            element.asJsonPrimitive.isBoolean -> element.asBoolean
            element.asJsonPrimitive.isNumber -> element.asString.let { it.toLongOrNull() ?: it.toDouble() }
            else -> element.asString
        }
    }
}
