/*
 * Wraps one shared Couchbase Lite database. openOrCreateDatabase must run first to set the
 * companion-level database, which the save and delete methods read, doing nothing when it is null.
 * Writes store documents under a tableName@id key and save only when a field's string form
 * changed. A change listener registered at open sends each change to databaseUpdateListener if the
 * document still exists, or to databaseDeleteListener if it is gone. closeDatabase removes that
 * listener before closing, and clearDatabase deletes the store and reopens it, which registers a
 * fresh listener.
 */
package fr.ralrovia.myfreezer.database

import android.content.Context
import android.util.Base64
import android.util.Log
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.Database
import com.couchbase.lite.DatabaseConfiguration
import com.couchbase.lite.Document
import com.couchbase.lite.ListenerToken
import com.couchbase.lite.MutableDocument
import fr.ralrovia.myfreezer.managers.LogManager
import io.reactivex.subjects.PublishSubject
import java.io.File

class DatabaseManager {

    companion object {
        /**
         * Held in the companion so every instance shares it; only openOrCreateDatabase,
         * closeDatabase and clearDatabase assign it.
         */
        var database: Database? = null
            private set
        private var instance: DatabaseManager? = null

        /**
         * Creates the instance on the first call and returns that same one on later calls.
         */
        fun getInstance(): DatabaseManager {
            if (instance == null)
                instance = DatabaseManager()
            return instance!!
        }

        /**
         * These are hot subjects fed by the change listener, so a subscriber receives only changes
         * made after it subscribes.
         */
        val databaseUpdateListener: PublishSubject<Document> = PublishSubject.create()
        val databaseDeleteListener: PublishSubject<String> = PublishSubject.create()

        /**
         * Each getXValue helper treats both null and the literal text "null" as absent and returns
         * null for them. On text that cannot be parsed, getFloatValue and getIntValue throw
         * NumberFormatException, while getLongValue catches the error and returns null.
         */
        fun getFloatValue(value: String?): Float? {
            if (value != null && value != "null")
                return value.toFloat()
            return null
        }

        fun getLongValue(value: String?): Long? {
            if (value != null && value != "null")
                return try {
                    value.toLong()
                } catch (exception: Exception) {
                    null
                }
            return null
        }

        fun getStringValue(value: String?): String? {
            if (value != null && value != "null")
                return value
            return null
        }

        fun getIntValue(value: String?): Int? {
            if (value != null && value != "null")
                return value.toInt()
            return null
        }

        /**
         * String.toBoolean never throws: only "true", in any letter case, gives true, and any
         * other text gives false.
         */
        fun getBooleanValue(value: String?): Boolean? {
            if (value != null && value != "null")
                return value.toBoolean()
            return null
        }

        fun getByteArrayValue(value: String?): ByteArray? {
            if (value != null && value != "null")
                // Base64.decode throws IllegalArgumentException on malformed input.
                return Base64.decode(value, Base64.DEFAULT)
            return null
        }


        const val CLASS_NAME = "CoreDatabaseManager"
        const val MSG_NULL_QUERY = "Null query"
    }


    /**
     * Returns true when the query for entries whose tableName field equals tableName yields at
     * least one row; a null query is logged and treated as no entries.
     */
    fun hasEntryForTableByName(tableName: String): Boolean {
        val query = DatabaseQueries.getQueryForSpecificTableByExpressionValue(
            tableName, DatabaseConstants.Companion.KEYS.tableName.name, tableName, null, Pair(1, 0)
        )
        query?.let {
            val allEntries = DatabaseQueries.getMapListFromQuery(it)
            return allEntries.isNotEmpty()
        } ?: run {
            Log.d(MSG_NULL_QUERY, "$CLASS_NAME hasEntryForTableByName")
            return false
        }
    }

    private var listenerToken: ListenerToken? = null

    fun openOrCreateDatabase(context: Context): Boolean {
        return try {
            // The database files live under <filesDir>/userDatabase with the name myDatabase, so
            // the same files are reopened on later runs.
            val config = DatabaseConfiguration(context)
            config.directory =
                String.format("%s/%s", context.filesDir, DatabaseConstants.CURRENT_USER_NAME)
            database = Database(DatabaseConstants.DATABASE_NAME, config)
            // This must follow the assignment, because registerForDatabaseChanges dereferences
            // database with !!.
            registerForDatabaseChanges()
            true
        } catch (e: CouchbaseLiteException) {
            LogManager.logDebug("error - openOrCreateDatabase - " + e.message)
            false
        }
    }

    private fun clearDbFolder(context: Context) {
        val dir = context.getExternalFilesDir(DatabaseConstants.CURRENT_USER_NAME)
        dir?.deleteRecursively()
    }

    private fun registerForDatabaseChanges() {
        // The change lists only document IDs, so each one is looked up. A null from getDocument
        // means the document was deleted, and its ID goes to the delete subject; otherwise the
        // current document goes to the update subject.
        listenerToken = database!!.addChangeListener { change ->
            database?.let {
                for (docID in change.documentIDs) {
                    it.getDocument(docID)?.let { doc ->
                        Log.i("DatabaseChangeEvent", "Document " + doc.id + " was added/updated ")
                        databaseUpdateListener.onNext(doc)
                    } ?: run {
                        Log.i(
                            "DatabaseChangeEvent",
                            "Document was deleted"
                        )
                        databaseDeleteListener.onNext(docID)
                    }
                }
            }
        }
    }

    private fun deregisterForDatabaseChanges() {
        listenerToken?.let {
            database?.removeChangeListener(it)
        }
    }

    fun closeDatabase() {
        try {
            if (database != null) {
                // The listener is removed while the database is still open, using the token saved
                // at registration.
                deregisterForDatabaseChanges()
                database!!.close()
                database = null
            }
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes the database, removes its folder, then reopens an empty one at the same location. If
     * a CouchbaseLiteException occurs, it still wipes the folder and reopens.
     */
    fun clearDatabase(context: Context) {
        try {
            if (database != null) {
                database?.delete()
                database?.close()
                clearAppData(context, database?.path)

                database = null
                openOrCreateDatabase(context)
            }
        } catch (e: CouchbaseLiteException) {
            LogManager.logDebug("Database did not cleared properly :" + e.message)
            clearAppData(context, database?.path)
            database = null
            openOrCreateDatabase(context)
            e.printStackTrace()
        }
    }

    fun clearAppData(context: Context, path: String?) {
        if (path == null)
            return
        try {
            deleteDir(File(path))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory, so children go
     * before their parent. The result reflects only the top-level delete, and a path that does not
     * exist returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children.indices) {
                deleteDir(File(dir, children[i]))
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    fun createAndSaveDocument(documentMap: Map<String, Any?>) {
        try {
            // The key is tableName@id, the same form deleteDocumentById looks up; for example,
            // tableName Item and id 5 give Item@5.
            val key =
                "${documentMap[DatabaseConstants.Companion.KEYS.tableName.toString()]}@${documentMap[DatabaseConstants.Companion.KEYS.id.toString()]}"
            saveDocument(MutableDocument(key, documentMap))
        } catch (e: CouchbaseLiteException) {
            e.printStackTrace()
        }
    }

    fun saveDocument(document: MutableDocument) {
        // If the document does not exist, it will get save!

        database?.let { db ->
            var validToUpdate = false

            var refreshedDocument: MutableDocument = document
            // When a stored copy exists, only keys whose string form differs are copied onto it,
            // and keys found only in the stored copy are kept. For example, a stored quantity of 3
            // against a new 4 is updated, but a stored 3 against a new "3" compares equal and is
            // skipped.
            db.getDocument(document.id)?.let { realDocument ->
                refreshedDocument = realDocument.toMutable()

                val documentMap = document.toMap()
                val refreshedDocumentMap = refreshedDocument.toMap()

                for (key in document.keys) {
                    val valueInDBefore = refreshedDocumentMap[key]

                    val valueNow = documentMap[key]

                    if (checkBeforeStoringData(valueInDBefore, valueNow, key)) {
                        validToUpdate = true
                        refreshedDocument.setValue(key, documentMap[key])
                    }
                }
            } ?: run {
                refreshedDocument = document
                validToUpdate = true
            }
            // When no field differs the save is skipped, so no write happens and no change event
            // reaches the subjects.
            if (validToUpdate)
                try {
                    db.save(refreshedDocument)
                } catch (e: CouchbaseLiteException) {
                    e.printStackTrace()
                }
        }
    }

    @Throws(CouchbaseLiteException::class)
    fun deleteDocument(document: Document) {
        database?.let { db ->
            db.delete(document)
        }
    }

    /**
     * The default argument is read at call time, so it is whichever database is open then. Each
     * row's id field is rebuilt into a tableName@id key for deletion.
     */
    fun deleteAllTableData(tableName: String, specificDataBase: Database? = database){
        DatabaseQueries.getAllObjectFromTableByName(
            tableName, null, null
        )?.let { query ->
            DatabaseQueries.getMapListFromQuery(query).forEach {
                deleteDocumentById(tableName, it[DatabaseConstants.Companion.KEYS.id.toString()].toString(), specificDataBase)
            }
        }

    }

    fun deleteDocumentById(tableName: String, documentId: String, specificDataBase: Database? = database) {
        specificDataBase?.let { db ->
            db.getDocument("${tableName}@${documentId}")?.let {
                db.delete(it)
            }
        }
    }

    /// CHECK FUNCTIONS
    private fun checkBeforeStoringData(
        valueInDBefore: Any?,
        valueNow: Any?,
        key: String
    ): Boolean {
        // Because toString forms are compared, values of different types with the same text, such
        // as null and "null", count as unchanged.
        return if (valueInDBefore.toString() != valueNow.toString()) {
            true
        } else {
            false
        }
    }
}
