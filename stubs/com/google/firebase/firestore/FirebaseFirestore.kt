// Working replacement for Cloud Firestore (com.google.firebase.firestore): one in-process store
// of collections of documents, shared by every caller of the process. Writes and queries run on
// a worker thread and complete their Tasks from there; numbers come back as Long or Double.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executors

class FirebaseFirestore private constructor() {
    internal val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun <T> run(work: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        worker.execute {
            try {
                source.setResult(synchronized(collections) { work() })
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "firestore").apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filter: (Map<String, Any?>) -> Boolean
) {
    /** Documents whose field holds a number (or string) greater than value. */
    fun whereGreaterThan(field: String, value: Any): Query =
        Query(firestore, path) { filter(it) && isGreater(it[field], value) }

    /**
     * Results come back in insertion order here; Firestore instead orders them by document ID, and
     * by the compared field first when whereGreaterThan is used.
     */
    fun get(): Task<QuerySnapshot> = firestore.run {
        QuerySnapshot(firestore.collections[path].orEmpty().filter { filter(it.value) }
            .map { QueryDocumentSnapshot(it.key, copyData(it.value)) })
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path, { true }) {
    // Any string is taken as the document ID here, with no check; Firestore rejects an empty path
    // and treats slashes as nested collection segments.
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String
) {
    /** Replaces the whole document with data. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val copy = copyData(data)
        return firestore.run {
            firestore.collections.getOrPut(collectionPath) { LinkedHashMap() }[id] = copy
            null
        }
    }

    fun delete(): Task<Void> = firestore.run {
        firestore.collections[collectionPath]?.remove(id)
        null
    }
}

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

class QueryDocumentSnapshot internal constructor(val id: String, data: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any> = data as Map<String, Any>
}

private fun isGreater(stored: Any?, value: Any): Boolean = when {
    stored is Number && value is Number ->
        if (stored is Long && (value is Long || value is Int)) stored > value.toLong() else stored.toDouble() > value.toDouble()
    stored is String && value is String -> stored > value
    else -> false
}

@Suppress("UNCHECKED_CAST")
private fun copyData(data: Map<String, Any?>): Map<String, Any?> = copyValue(data) as Map<String, Any?>

private fun copyValue(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toString().toDouble()
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to copyValue(it.value) }
    is Iterable<*> -> value.map { copyValue(it) }
    else -> value
}
