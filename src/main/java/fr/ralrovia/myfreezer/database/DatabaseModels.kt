/*
 * Enumerates the two table names, Item and ItemImage, as enum constants.
 */
package fr.ralrovia.myfreezer.database

class DatabaseModels {
    enum class TABLE_NAMES {
        Item,
        ItemImage
    }
}
