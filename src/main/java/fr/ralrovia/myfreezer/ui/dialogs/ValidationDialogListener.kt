/*
 * Runs the addition dialog's item validation when the user accepts the confirmation question;
 * refusing does nothing.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import fr.ralrovia.myfreezer.ui.managers.DialogManager

class ValidationDialogListener(private val dialog: ItemAdditionOrModificationDialog) : DialogManager.QuestionDialogListener {
    override fun onAccept() {
        dialog.manageItemValidation()
    }

    override fun onRefuse() {
        // NOTHING TO DO
    }
}
