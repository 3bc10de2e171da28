/*
 * Shows a list of strings, one text row each, and hands the tapped string itself back to the
 * listener rather than a position or id. The ViewHolder looks up its TextView once at creation,
 * and every later bind reuses that reference.
 */
package fr.ralrovia.myfreezer.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fr.ralrovia.myfreezer.R

class FilterListViewAdapter(
    val itemList: List<String>,
    val listener: FilterListViewListener
) : RecyclerView.Adapter<FilterListViewAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.row_filter_list, parent, false)

        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = itemList[position]
        holder.textView.text = item
        // The click is set on the TextView rather than on the row view, and it is replaced at
        // every bind so a reused row reports its current string.
        holder.textView.setOnClickListener { listener.onItemClick(item) }
    }


    override fun getItemCount(): Int {
        return itemList.size
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView

        init {

            textView = itemView.findViewById(R.id.textView)
        }
    }


    interface FilterListViewListener {
        /**
         * Gets the tapped string of the list.
         */
        fun onItemClick(item: String)
    }
}
