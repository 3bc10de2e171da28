/*
 * Answers the tutorial question dialog, and does nothing on either accept or refuse.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import fr.ralrovia.myfreezer.ui.managers.DialogManager

class AdditionTutoDialogListener() : DialogManager.QuestionDialogListener {
    override fun onAccept() {
        // Nothing
    }

    override fun onRefuse() {
        // Nothing

    }
}
