/*
 * Holds a shared Context and parent View, set once by init, that every other method needs, so init
 * must run first or the lateinit fields throw. Snackbars and the progress dialog are posted
 * through runOnUiThread on the context cast to MainActivity, so they can be requested from any
 * thread. One progress dialog at a time is tracked in a private field that showProgressDialog
 * replaces and hideProgressDialog clears. The floating action button's clicks are forwarded to a
 * PublishSubject that other code subscribes to.
 */
package fr.ralrovia.myfreezer.ui.managers

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.managers.LogManager
import io.reactivex.subjects.PublishSubject

class DisplayerManager {

    companion object {

        @JvmStatic
        fun dpToPx(dp: Int): Int {
            // Converts using the screen density of the stored context, e.g. 16 dp at density 2.0
            // gives 32 px; toInt drops any fraction.
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }

        lateinit var parentView: View

        lateinit var context: Context

        /**
         * Emits one Unit per FAB click, and only to subscribers present at that moment.
         */
        var fabClickListener: PublishSubject<Unit> = PublishSubject.create()

        fun init(context: Context, parentView: View) {
            DisplayerManager.context = context
            DisplayerManager.parentView = parentView

            val fab: FloatingActionButton =
                DisplayerManager.parentView.findViewById(R.id.fab)
            fab.setOnClickListener { fabClickListener.onNext(Unit) }
        }

        fun showFab() {
            (parentView.findViewById(R.id.fab) as FloatingActionButton).show()
        }

        fun hideFab() {
            (parentView.findViewById(R.id.fab) as FloatingActionButton).hide()
        }

        fun setSnackBarBottomMargin(marginBottom: Int = 0) {
            // The cast only succeeds when parentView sits inside a CoordinatorLayout; the default
            // of 0 removes the margin.
            val params = parentView.layoutParams as CoordinatorLayout.LayoutParams
            params.bottomMargin = marginBottom
            parentView.requestLayout()
        }

        fun showShortSnack(text: String, action: Pair<View.OnClickListener, String>? = null) {
            showSnack(text, Snackbar.LENGTH_SHORT, action)
        }

        fun showLongSnack(text: String, action: Pair<View.OnClickListener, String>? = null) {
            showSnack(text, Snackbar.LENGTH_LONG, action)
        }

        fun showSnack(
            text: String,
            duration: Int,
            action: Pair<View.OnClickListener, String>?
        ) {
            (context as MainActivity).runOnUiThread {

                val snack: Snackbar = Snackbar.make(parentView, text, duration)
                snack.view.setBackgroundColor(context.getColor(R.color.colorPrimaryDark))
                // A failure while showing is caught and only logged, so callers never see it.
                try {
                    snack.show()
                    // The pair carries the click listener first and the button label second.
                    if (action != null) {
                        snack.setAction(action.second, action.first)
                    }
                } catch (e: Exception) {
                    LogManager.logDebug("Error showing snack !")
                }

            }
        }

        /**
         * The dialog currently shown by showProgressDialog, or null once hidden.
         */
        private var progressDialog: Dialog? = null
        fun showProgressDialog(
            message: String? = null,
            title: String? = null
        ) {
            (context as MainActivity).runOnUiThread {
                try {
                    val progressDialogView: View? = (context as MainActivity).layoutInflater.inflate(
                        R.layout.progress_dialog,
                        null
                    )
                    progressDialogView?.let {
                        val textDialog: TextView =
                            it.findViewById<TextView>(R.id.tv_progress_dialog__content)
                        // A null message falls back to the please_wait text.
                        if (message == null) {
                            textDialog.text = context.getString(R.string.please_wait)
                        } else {
                            textDialog.text = message
                        }
                    }
                    // createDialog returns null when the view failed to inflate, so dialog can be
                    // null here.
                    val dialog =
                        createDialog(progressDialogView, false)?.apply {
                            setTitle(title)
                            setCanceledOnTouchOutside(false)
                        }
                    // Already on the UI thread, this runs at once, so any earlier dialog is
                    // dismissed before its reference is overwritten.
                    hideProgressDialog()
                    progressDialog = dialog
                    progressDialog?.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

        /**
         * This dialog is not tracked in progressDialog, so the caller owns it and must dismiss it;
         * unlike the other show methods it does not post to the UI thread.
         */
        fun showProgressBarDialog(maxValue: Int): ProgressDialog {
            return ProgressDialog(context).apply {
                this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                this.max = maxValue
                this.setTitle(context.getString(R.string.please_wait))
                this.setCancelable(false)
                this.show()
            }
        }

        private fun createDialog(
            dialogView: View?,
            cancelable: Boolean = false
        ): AlertDialog? {
            // The builder uses the view's own context, which must be an Activity for the cast to
            // succeed.
            dialogView?.let {
                return AlertDialog.Builder(it.context as Activity).setView(dialogView)
                    .create()
                    .apply {
                        setCancelable(cancelable)
                    }
            }
            return null
        }

        fun hideProgressDialog() {
            (context as MainActivity).runOnUiThread {
                // A tracked dialog that is no longer showing is left in the field and is replaced
                // by the next showProgressDialog.
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
            }
        }

        /**
         * Hides the soft keyboard attached to the window of the given view; nothing happens when
         * the input service is unavailable.
         */
        fun closeKeyboard(viewFocused: View) {
            val imm =
                viewFocused.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(viewFocused.windowToken, 0)
        }
    }
}
