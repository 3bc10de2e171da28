/*
 * Applies a chosen type to the addition/modification dialog. It shows the label, stores the type
 * in itemToAdd, relabels the selection button as "modify" and re-runs validation. Finally it
 * closes the selection dialog.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.ui.managers.DialogManager

import kotlin.jvm.internal.Ref

class TypeSelectionDialogListener(private val dialog: ItemAdditionOrModificationDialog, private val dialogRef: Ref.ObjectRef<AlertDialog?>) : DialogManager.CreationOrSelectionDialogListener {
    override fun onChoiceDone(value: String) {
        dialog.dialogView.findViewById<TextView>(R.id.textView_typeLabel).text = value
        dialog.itemToAdd.type = value
        dialog.dialogView.findViewById<Button>(R.id.button_typeSelection).text = dialog.context.getString(R.string.modify)
        dialog.verifyValidation()
        // This runs only when adding a new item. The proposal button shows only if stored items of
        // this type already exist; for example, a type with no items yet hides it.
        if (dialog.itemToModify == null) {
            if (ItemsManager.getAllItemsByType(value).isEmpty()) {
                dialog.dialogView.findViewById<Button>(R.id.button_proposal).visibility = View.GONE
            } else {
                dialog.dialogView.findViewById<Button>(R.id.button_proposal).visibility = View.VISIBLE
            }
        }
        dialogRef.element?.dismiss()
    }
}
