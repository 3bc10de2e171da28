/*
 * Shows a modal bottom sheet of options and reports the user's pick through a companion
 * PublishSubject. onCreateDialog clears the sheet's background once it is shown, and onCreateView
 * inflates the layout. onActivityCreated then sets the title and wires the RecyclerView, whose
 * click callback emits an (itemId, optionId) pair and dismisses the sheet. A PublishSubject does
 * not replay past values, so a subscriber must be attached before the click to receive it.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.ui.adapters.BottomSheetAdapter

import io.reactivex.subjects.PublishSubject

/**
 * Options sheet for one item. A chosen option is published with this item's id on the shared
 * subject, then the sheet closes itself. The defaults give the no-argument constructor that a
 * recreated fragment needs; such a sheet comes back empty.
 */
class BottomSheetDialog constructor(val itemId: String = "", val options: List<BottomSheetAdapter.BottomSheetItem> = listOf(), val itemPosition: Int = 0, val title: String? = null): BottomSheetDialogFragment() {
    companion object {
        /**
         * Every sheet instance shares this subject, so subscribers must check the emitted itemId
         * to tell which item a choice belongs to.
         */
        val bottomSheetListener: PublishSubject<BottomSheetCallbackData> = PublishSubject.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        try {
            // Makes the sheet's default background transparent once shown
            dialog.setOnShowListener(){
                val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                // The lookup runs inside the show listener, once the Material sheet container
                // exists; the !! throws if that view is missing.
                bottomSheet!!.setBackgroundResource(android.R.color.transparent)
            }
        } catch (e: Exception) {
            println("DLOG - error - onCreateDialog - transparent bottomsheet")
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_modal, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no title, the text view is set to GONE, so it takes no space in the layout.
        if(title != null) {
            view?.findViewById<TextView>(R.id.textView_title)!!.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.textView_title)!!.text = title
        } else {
            view?.findViewById<TextView>(R.id.textView_title)!!.visibility = View.GONE
        }

        // The callback captures this sheet's itemId, so each emission is tagged with the item the
        // sheet was opened for. The value is emitted before dismiss is called.
        view?.findViewById<RecyclerView>(R.id.recyclerViewOptions)!!.adapter = BottomSheetAdapter(object : BottomSheetAdapter.BottomSheetListener{
            override fun onItemClick(optionId: String) {
                bottomSheetListener.onNext(BottomSheetCallbackData(itemId,optionId))
                dismiss()
            }
        },options)
        view?.findViewById<RecyclerView>(R.id.recyclerViewOptions)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.recyclerViewOptions)!!.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
    }


    /**
     * Because this is an inner class, each instance holds a reference to the sheet that created
     * it.
     */
    inner class BottomSheetCallbackData(val itemId : String, val optionId : String)
}
