/*
 * Holds the database name, the directory name, a NULL_VALUE string constant and the field names
 * that document keys are built from.
 */
package fr.ralrovia.myfreezer.database

class DatabaseConstants {
    companion object {
        const val DATABASE_NAME = "myDatabase"
        const val CURRENT_USER_NAME = "userDatabase"
        const val NULL_VALUE = "NULL_VALUE"

        enum class KEYS {
            id,
            tableName
        }
    }
}
