/*
 * Applies an edit made in the item dialog. It saves the item's map through DatabaseManager, closes
 * the dialog, refreshes that item's row in the fragment, shows a snack and lets AdManager handle
 * its modification-counter ad.
 */
package fr.ralrovia.myfreezer.fragments.home

import androidx.appcompat.app.AlertDialog
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.AdManager
import fr.ralrovia.myfreezer.ui.dialogs.ItemAdditionOrModificationDialog
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import kotlin.jvm.internal.Ref

class ItemModificationListener(
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val fragment: HomeFragment,
    private val itemId: String,
) :
    ItemAdditionOrModificationDialog.ItemAdditionListener {
    override fun onItemModification(item: Item) {
        // An item whose quantity is exactly zero has its data cleared before the save.
        if (item.quantity == 0) {
            item.clearDataWhenNoQuantity()
        }
        // The sync date is cleared before item.map is read for the save.
        item.onlineSynchDate = null
        DatabaseManager.getInstance().createAndSaveDocument(item.map)
        dialog.element?.dismiss()
        // The row is found by the itemId given at construction, not by item.id.
        fragment.updateItemInListView(itemId)
        DisplayerManager.showShortSnack("${item.typeAndLabelString} ${fragment.getString(R.string.modified)}")
        AdManager.manageAndShowModifCounterAd(fragment.requireActivity())
    }
}
