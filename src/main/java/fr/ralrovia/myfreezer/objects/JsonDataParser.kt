/*
 * Pairs a list of items with a list of item image exports.
 */
package fr.ralrovia.myfreezer.objects

import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImageExport

class JsonDataParser(val items: List<Item>, val itemImagesExport: List<ItemImageExport>)
