/*
 * Shows a fixed list of icon-and-label entries in a RecyclerView and reports a tapped entry by its
 * id string. onCreateViewHolder inflates one row layout per holder, and onBindViewHolder fills the
 * icon and label from the item at that position and puts a click listener on the whole row that
 * passes the item's id to BottomSheetListener.
 */
package fr.ralrovia.myfreezer.ui.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fr.ralrovia.myfreezer.R

class BottomSheetAdapter(
    val listener: BottomSheetListener,
    val itemList:List<BottomSheetItem>
) : RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.bottomsheet_item_icon_label, parent, false)

        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = itemList[position]
        val view = holder.itemView
        val icon = view.findViewById<ImageView>(R.id.imageView_icon)
        icon.setImageDrawable(item.icon)
        val label = view.findViewById<TextView>(R.id.textView_label)
        label.text = item.label
        // The click listener is replaced at every bind, so a reused row reports the id of the item
        // it now shows.
        view.setOnClickListener {
            listener.onItemClick(item.id)
        }
    }


    override fun getItemCount(): Int {
        return itemList.size
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }


    interface BottomSheetListener {
        fun onItemClick(itemId: String)
    }


    class  BottomSheetItem(val id: String, val icon: Drawable, val label: String)
}
