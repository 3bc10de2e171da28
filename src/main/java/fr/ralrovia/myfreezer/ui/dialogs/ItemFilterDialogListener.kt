/*
 * Handles a pick in the item filter list. The first item whose label equals the picked text is
 * copied into the addition dialog's itemToAdd and shown. The filter dialog then closes, even when
 * nothing matched.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import androidx.appcompat.app.AlertDialog

import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.ui.managers.DialogManager

import kotlin.jvm.internal.Ref

class ItemFilterDialogListener(private val items: List<Item>,private val dialogRef: Ref.ObjectRef<AlertDialog?>, private val dialog: ItemAdditionOrModificationDialog) : DialogManager.FilterDialogListener {
    override fun onItemClick(item: String) {
        val selectedItem = items.firstOrNull { it.label == item }
        if (selectedItem != null) {
            dialog.itemToAdd.copy(selectedItem)
            // This is cleared after copying, so any sync date the copy brought over is dropped.
            dialog.itemToAdd.onlineSynchDate = null
            dialog.showItemInfo(dialog.itemToAdd)
        }
        dialogRef.element?.dismiss()
    }
}
