/*
 * Builds the app's AlertDialogs and wires their views to listener callbacks. The custom dialogs
 * inflate a layout through the MainActivity held by DisplayerManager.context, fill in and hook up
 * its child views, then pass the view to createDialog, which wraps it in a cancelable AlertDialog
 * or returns null when there is no view. Each custom-layout builder then sets the outside-touch
 * behavior and a show listener that lays the view out again. It returns the dialog without showing
 * it, so the caller must call show(). The nested interfaces carry user choices back to callers,
 * and taps inside custom layouts report through them without dismissing the dialog.
 */
package fr.ralrovia.myfreezer.ui.managers

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics

import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.DataManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.ui.adapters.FilterListViewAdapter
import fr.ralrovia.myfreezer.ui.views.QuantityChoiceView
import fr.ralrovia.myfreezer.ui.views.SearchBarView

import java.util.Locale

/**
 * Holds only nested listener interfaces and a companion object, so its builders are called as
 * DialogManager.getXxx without an instance.
 */
class DialogManager {

    interface AllocineUrlDialogListener {
        fun onValidateClick(newUrl : String)
        fun onCurrentUrlClick(url : String)
    }

    /**
     * Receives taps on the load and save rows of the dialog built by getSecretDialog.
     */
    interface SecretDialogListener {
        fun onLoad()
        fun onSave()
    }

    /**
     * Receives the quantity chosen in getItemSendingDialog when its validation button is tapped.
     */
    interface ItemSendingDialogListener {
        fun onSend(quantity: Int)
    }

    /**
     * Answers for getTextDialog: onAccept is called for the positive button and onRefuse for the
     * negative one; only these button listeners call them.
     */
    interface QuestionDialogListener {
        fun onAccept()
        fun onRefuse()
    }

    /**
     * Receives either a clicked existing type or the trimmed text typed for a new one.
     */
    interface CreationOrSelectionDialogListener {
        fun onChoiceDone(value : String)
    }

    /**
     * Receives the string of the row clicked in a filter dialog.
     */
    interface FilterDialogListener {
        fun onItemClick(item: String)
    }

    companion object {

        private val DEFAULT_DIALOG_ACCEPT_RESID = R.string.yes
        private val DEFAULT_DIALOG_DECLINE_RESID = R.string.no

        /**
         * Filter dialog titled with the already-added-items string; useGridLayout switches the
         * list to two columns. The result is nullable because createDialog returns null for a
         * missing view.
         */
        fun getItemsFilterDialog(
            context: Context,
            listener: FilterDialogListener,
            list: List<String>,
            useGridLayout : Boolean = false
        ): AlertDialog? {
            return getFilterDialog(
                context,
                listener,
                list,
                context.getString(R.string.your_items_already_added),
                useGridLayout
            )
        }

        /**
         * Builds a plain title-and-message dialog with the standard AlertDialog buttons, which
         * close the dialog after running their callback. With a null listener the buttons only
         * close it. It defaults to non-cancelable, so neither back press nor an outside touch
         * dismisses it and the user must pick a button.
         */
        fun getTextDialog(
            context: Context,
            title: String,
            explanation: String,
            dialogAnswerListener: QuestionDialogListener? = null,
            declineOptionLabel: String? = DataManager.getStringFromResId(context, R.string.no),
            acceptOptionLabel: String? = DataManager.getStringFromResId(context, R.string.yes),
            cancelable: Boolean = false
        ): AlertDialog {

            val alertDialog = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(acceptOptionLabel) { _, _ ->
                    dialogAnswerListener?.onAccept()
                }
                .setNegativeButton(declineOptionLabel) { _, _ ->
                    dialogAnswerListener?.onRefuse()
                }
                .setCancelable(cancelable)

            return alertDialog.create()
        }

        /**
         * Shows objectList in a RecyclerView with a search bar. The adapter is bound to a copy,
         * listFiltered, which each search refills from the full objectList. Example: with ["peas",
         * "Pizza"] and typed "pi", only the lowercased "pizza" contains it, so the copy holds
         * ["Pizza"] and the counter reads (1).
         */
        private fun getFilterDialog(
            context: Context,
            dialogListener: FilterDialogListener,
            objectList: List<String>,
            dialogTitle: String,
            gridLayout : Boolean = false
        ): AlertDialog? {


            // Inflation uses DisplayerManager.context, which must be a MainActivity or the cast
            // throws ClassCastException. The context argument is used for strings and layout
            // managers.
            val view = (DisplayerManager.context as MainActivity).layoutInflater.inflate(
                R.layout.dialog_filter_name, null
            )

            // The adapter keeps this list, so filtering updates its content in place
            val listFiltered: MutableList<String> = arrayListOf()
            listFiltered.addAll(objectList)

            view?.let { dialogView ->

                dialogView.findViewById<TextView>(R.id.textView_filterTitle).text = dialogTitle;

                // The counter starts at the full size and is rewritten after each search.
                dialogView.findViewById<TextView>(R.id.textView_itemNumber).text = "(${listFiltered.size})"

                dialogView.findViewById<SearchBarView>(R.id.searchBarView).setListener(object :
                    SearchBarView.SearchBarListener {
                    override fun onSearch(typedText: String) {
                        // Filters from objectList, not from listFiltered, so deleting characters
                        // widens the result again.
                        val matchingItems = objectList.filter { item ->
                            item.lowercase(Locale.getDefault()).contains(typedText)
                        }
                        // Clears and refills in place instead of assigning a new list, because the
                        // adapter holds this same instance.
                        listFiltered.clear()
                        listFiltered.addAll(matchingItems)

                        dialogView.findViewById<TextView>(R.id.textView_itemNumber).text = "(${listFiltered.size})"

                        // notifyDataSetChanged redraws every row, since the whole content may have
                        // changed.
                        val adapter = dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter
                        adapter?.let {
                            it.notifyDataSetChanged()
                        }
                    }
                })

                dialogView.findViewById<SearchBarView>(R.id.searchBarView).setHint("${context.getString(R.string.filter_label)}...")

                // Row clicks are forwarded as the row's string; the dialog stays open until the
                // caller dismisses it.
                dialogView.findViewById<RecyclerView>(R.id.recyclerView).adapter = FilterListViewAdapter( listFiltered, object : FilterListViewAdapter.FilterListViewListener {
                    override fun onItemClick(itemClicked: String) {
                        dialogListener.onItemClick(itemClicked)
                    }

                })

                // The grid uses two columns; otherwise the rows form a single-column vertical
                // list.
                if(gridLayout) {
                    dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(
                        context,
                        2
                    )
                } else {
                    dialogView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
                }
            }

            // Created cancelable, so back press dismisses it; outside touches are enabled next.
            val dialog = createDialog(view, true)

            dialog?.let {
                it.setCanceledOnTouchOutside(true)
            }

            dialog?.let {
                // Requests a new layout of the content once the window is shown, so it is measured
                // again inside the dialog window.
                it.setOnShowListener {
                    view.requestLayout()
                }
            }

            // The close icon dismisses the dialog and logs the dialogClosedByIcon analytics event
            // with no parameters.
            view.findViewById<ImageView>(R.id.imageView_close).let {
                it.setOnClickListener {
                    dialog?.dismiss()
                    FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.dialogClosedByIcon.name,null)
                }
            }

            return dialog
        }

        /**
         * Lets the user either pick an existing type from a two-column grid or type a new one;
         * both paths end in listener.onChoiceDone. There is no search here, so listFiltered stays
         * a fixed copy of itemList.
         */
        fun getItemTypeCreationSelectionDialog(
            context: Context,
            listener: CreationOrSelectionDialogListener,
            itemList: List<String>,
            title: String
        ): AlertDialog? {


            val view = (DisplayerManager.context as MainActivity).layoutInflater.inflate(
                R.layout.dialog_selection_or_creation_v2, null
            )

            val listFiltered: MutableList<String> = arrayListOf()
            listFiltered.addAll(itemList)

            view?.let { dialogView ->

                dialogView.findViewById<TextView>(R.id.textView_typeTitle).text = title;

                // A click passes the trimmed text. The button starts in the disabled style because
                // the field starts empty, and the click listener is attached either way.
                dialogView.findViewById<Button>(R.id.button_typeCreation).let {
                    it.setOnClickListener {
                        listener.onChoiceDone(
                            dialogView.findViewById<EditText>(R.id.editText_newType).text.toString().trim()
                        )
                    }
                    ThemeManager.applyDisableButtonStyle(it, false, null, true, false, 5)
                }

                // Enables the creation button only while a new type is typed
                val textWatcher: TextWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        // Any non-empty text switches the button to the enabled style, and
                        // clearing the field returns it to the disabled style.
                        if (s.toString().length > 0) {
                            ThemeManager.applyButtonStyle(dialogView.findViewById<Button>(R.id.button_typeCreation), null, true, false, 5)
                        } else {
                            ThemeManager.applyDisableButtonStyle(dialogView.findViewById<Button>(R.id.button_typeCreation), false, null, true, false, 5)
                        }
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }

                // now assigning the listener to the EditText
                dialogView.findViewById<EditText>(R.id.editText_newType).addTextChangedListener(textWatcher)

                // The information text says whether types already exist or the list is empty.
                if(itemList.isEmpty()) {
                    dialogView.findViewById<TextView>(R.id.textView_typeInformation).text = context.getString(
                        R.string.your_item_types_is_empty)
                } else {
                    dialogView.findViewById<TextView>(R.id.textView_typeInformation).text = context.getString(
                        R.string.your_item_types_already_added)
                }

                dialogView.findViewById<RecyclerView>(R.id.recyclerView_types).adapter = FilterListViewAdapter( listFiltered, object : FilterListViewAdapter.FilterListViewListener {
                    override fun onItemClick(itemClicked: String) {
                        listener.onChoiceDone(itemClicked)
                    }

                })
                dialogView.findViewById<RecyclerView>(R.id.recyclerView_types).layoutManager = GridLayoutManager(context, 2)

            }

            val dialog = createDialog(view, true)

            dialog?.let {
                it.setCanceledOnTouchOutside(true)
            }

            dialog?.let {
                it.setOnShowListener {
                    view.requestLayout()
                }
            }

            view.findViewById<ImageView>(R.id.imageView_close).let {
                it.setOnClickListener {
                    dialog?.dismiss()
                    FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.dialogClosedByIcon.name,null)
                }
            }

            return dialog
        }

        /**
         * Asks how many units of item to send, bounded by the item's quantity. Example: a quantity
         * of 4 gives a maximum of 4 starting at 1, while a quantity of 0 gives a maximum of 0
         * starting at 0.
         */
        fun getItemSendingDialog(
            listener: ItemSendingDialogListener,
            item : Item,
            title: String
        ): AlertDialog? {


            val view = (DisplayerManager.context as MainActivity).layoutInflater.inflate(
                R.layout.dialog_item_sending, null
            )


            view?.let { dialogView ->

                dialogView.findViewById<TextView>(R.id.textView_itemLabel).text = item.typeAndLabelString
                dialogView.findViewById<TextView>(R.id.textView_sendTo).text = title

                // Validation reports the current QuantityChoiceView quantity; dismissing the
                // dialog is left to the caller.
                dialogView.findViewById<Button>(R.id.button_validation).let {
                    it.setOnClickListener {
                        listener.onSend(dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).quantity)
                    }
                    ThemeManager.applyButtonStyle(it, null, true, true)
                }


                // Quantity 0 stays selectable, so an item whose quantity is 0 can still be handled
                dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).allowQuantityZero()

                // A null quantity is treated as 0 for the maximum.
                dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).setMaxQuantity(item.quantity ?: 0)

                // Starts at 1 unless the quantity is exactly 0.
                if(item.quantity == null || item.quantity != 0) {
                    dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).setQuantityValue(1)
                } else {
                    dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).setQuantityValue(0)
                }



            }

            // No close-icon handler is attached here, so this dialog closes by back press or an
            // outside touch.
            val dialog = createDialog(view, true)

            dialog?.let {
                it.setCanceledOnTouchOutside(true)
            }

            dialog?.let {
                it.setOnShowListener {
                    view.requestLayout()
                }
            }

            return dialog
        }

        /**
         * Two tappable text rows for load and save; taps call the listener without closing the
         * dialog.
         */
        fun getSecretDialog(
            context: Context,
            listener: SecretDialogListener
        ): AlertDialog? {


            val view = (DisplayerManager.context as MainActivity).layoutInflater.inflate(
                R.layout.dialog_secret_load_save, null
            )


            view?.let { dialogView ->

                dialogView.findViewById<TextView>(R.id.textView_load).let {
                    it.setOnClickListener {
                        listener.onLoad()
                    }
                }

                dialogView.findViewById<TextView>(R.id.textView_save).let {
                    it.setOnClickListener {
                        listener.onSave()
                    }
                }

            }

            val dialog = createDialog(view, true)

            // Outside touches are ignored here, but since the dialog is cancelable, back press
            // still closes it.
            dialog?.let {
                it.setCanceledOnTouchOutside(false)
            }

            dialog?.let {
                it.setOnShowListener {
                    view.requestLayout()
                }
            }
            return dialog
        }

        /**
         * Wraps the scrollable tutorial layout without binding any of its views; it closes by back
         * press or an outside touch.
         */
        fun getTutoDialog(): AlertDialog? {

            val inflater = (DisplayerManager.context as MainActivity).layoutInflater
            val view = inflater.inflate(R.layout.view_tuto_scrollable, null)

            val dialog = createDialog(view, true)

            dialog?.let {
                it.setCanceledOnTouchOutside(true)
            }

            dialog?.let {
                it.setOnShowListener {
                    view.requestLayout()
                }
            }

            return dialog
        }

        /**
         * Shared last step of the custom dialogs: returns null for a null view, otherwise an
         * AlertDialog built on the view's own context, which must be an Activity or the cast
         * throws. isCancelable defaults to false, but every caller here passes true.
         */
        private fun createDialog(dialogView : View?, isCancelable: Boolean = false) : AlertDialog? {

            if(dialogView == null) {
                return null
            }

            val dialogBuilder = AlertDialog.Builder(dialogView.context as Activity)

            dialogBuilder.setView(dialogView)

            val dialog = dialogBuilder.create()
            dialog.setCancelable(isCancelable)

            return dialog
        }

    }

}
