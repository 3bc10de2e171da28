/*
 * Receives the quick photo dialog's result for the addition/modification dialog. On failure it
 * closes the photo dialog and shows an error snackbar. On success it marks the photo as changed
 * and swaps in the new image.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import android.app.Dialog
import android.graphics.Bitmap
import android.widget.ImageView

import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager

import kotlin.jvm.internal.Ref

class QuickPhotoCaptureListener(private val quickPhotoDialog: Ref.ObjectRef<Dialog?>, private val dialog: ItemAdditionOrModificationDialog) : QuickPhotoDialog.QuickPhotoListener {
    override fun onFail() {
        quickPhotoDialog.element?.dismiss()
        val message = dialog.context.getString(R.string.an_error_occurred)
        DisplayerManager.showLongSnack(message)
    }

    override fun onCaptureDone(bitmap: Bitmap) {
        dialog.photoHasChanged = true

        // View updates must run on the UI thread. If activity is null this block never runs, yet
        // the photo dialog is still dismissed.
        dialog.activity?.runOnUiThread {
            dialog.dialogView.findViewById<ImageView>(R.id.imageView_image).setImageBitmap(bitmap)
            dialog.hideAllImageButtons()
            dialog.tempImage = bitmap
            DisplayerManager.hideProgressDialog()
        }
        quickPhotoDialog.element?.dismiss()

    }
}
