/*
 * On accept, sets QUICK_PHOTO_INFO_ALIAS to true in shared preferences; refusing stores nothing.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.ui.managers.DialogManager

class QuickPhotoInfoDialogListener(private val dialog: ItemAdditionOrModificationDialog) : DialogManager.QuestionDialogListener {
    override fun onAccept() {
        val sharedPref = PreferencesManager.getSharedPref(dialog.context).edit()
        sharedPref.putBoolean(PreferencesManager.QUICK_PHOTO_INFO_ALIAS, true)
        // apply writes asynchronously and returns before the value reaches disk.
        sharedPref.apply()
    }

    override fun onRefuse() {
        //Nothing to do
    }
}
