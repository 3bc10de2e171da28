/*
 * Copies an ItemImage into non-null strings, using empty strings where its values are null.
 */
package fr.ralrovia.myfreezer.database.objects

class ItemImageExport(){
    var id = ""
    var image = ""

    constructor(itemImage: ItemImage) : this() {
        this.id = itemImage.id?:""
        itemImage.image?.let {
            this.image = it
        }
    }
}
