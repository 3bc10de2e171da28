/*
 * Lists wish-list entries as plain strings in a RecyclerView, one row_wishlist row per name.
 * Tapping the text or the remove icon passes that name to WishListListener. The adapter never
 * changes items itself, so the listener's owner must update and refresh the list.
 */
package fr.ralrovia.myfreezer.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.ralrovia.myfreezer.R

class WishListViewAdapter(
    val items: List<String>,
    val listener: WishListListener
) :
    RecyclerView.Adapter<WishListViewAdapter.ViewHolder>() {

    interface WishListListener {
        fun onItemClick(itemName: String)
        fun onRemoveItem(itemName: String)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder instead of on every bind.
         */
        val itemText: TextView = itemView.findViewById(R.id.textView)
        val removeIcon: ImageView = itemView.findViewById(R.id.imageView_remove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_wishlist, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemText.text = item

        // Each bind replaces both listeners, so they capture the name at this position and not the
        // one from a row that was recycled.
        holder.removeIcon.setOnClickListener {
            listener.onRemoveItem(item)
        }
        holder.itemText.setOnClickListener {
            listener.onItemClick(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
