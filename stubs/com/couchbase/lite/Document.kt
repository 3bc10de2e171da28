// Working replacement for Couchbase Lite's documents (com.couchbase.lite): an id and a map of
// JSON-like values, kept as String, Long, Double, Boolean, null, List and Map.
package com.couchbase.lite

open class Document internal constructor(val id: String, data: Map<String, Any?>) {
    internal val data: MutableMap<String, Any?> = LinkedHashMap()

    init {
        data.forEach { (key, value) -> this.data[key] = normalize(value) }
    }

    val keys: List<String> get() = data.keys.toList()

    fun toMap(): Map<String, Any?> = data.mapValuesTo(LinkedHashMap()) { normalize(it.value) }

    fun toMutable(): MutableDocument = MutableDocument(id, data)
}

class MutableDocument(id: String, data: Map<String, Any?>) : Document(id, data) {
    fun setValue(key: String, value: Any?): MutableDocument {
        data[key] = normalize(value)
        return this
    }
}

/** A read-only map of one query result column; iterating it gives its keys. */
class Dictionary internal constructor(private val data: Map<String, Any?>) : Iterable<String> {
    override fun iterator(): Iterator<String> = data.keys.toList().iterator()

    fun toMap(): Map<String, Any?> = data.mapValuesTo(LinkedHashMap()) { normalize(it.value) }
}

/** Copies a value into its stored form: whole numbers as Long, other numbers as Double. */
internal fun normalize(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toString().toDouble()
    is Number -> value.toDouble()
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to normalize(it.value) }
    is Iterable<*> -> value.map { normalize(it) }
    is Array<*> -> value.map { normalize(it) }
    else -> value.toString()
}
