/*
 * Shows each item as a mosaic card in a RecyclerView, with its image, type and quantity, label, a
 * banner colour for how close its end date is, and icons for three flags. onCreateViewHolder
 * inflates a card, and onBindViewHolder fills it from itemList at the given position. The image
 * loads asynchronously, so each card is tagged with its item and the callback checks that tag
 * before touching the views. Taps and long presses report the item id as a string to the shared
 * ItemListViewAdapter.ItemListListener.
 */
package fr.ralrovia.myfreezer.ui.adapters

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import kotlinx.android.synthetic.main.cardview_item_mosaic.view.*

class ItemMosaicListViewAdapter(val activity : FragmentActivity?, val itemList: List<Item>, val listener: ItemListViewAdapter.ItemListListener) :
    RecyclerView.Adapter<ItemMosaicListViewAdapter.ViewHolder>() {

    // Holds no view fields; the card's child views are reached through the kotlinx synthetic
    // properties imported for the cardview_item_mosaic layout.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The parent is passed so the card's layout params resolve against it, but attachToRoot is
         * false because RecyclerView attaches the view itself.
         */
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.cardview_item_mosaic, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardView = holder.itemView
        // Positions index itemList directly, so the list must not change size unless the adapter
        // is told.
        val item = itemList[position]

        // The image arrives through a callback that may run off the main thread, so both branches
        // post view changes to the UI thread; if activity is null the update is dropped and the
        // card keeps whatever image it showed before. The card is tagged with its item, so a late
        // callback for an item the card no longer shows is dropped too.
        cardView.tag = item
        // The tag is set before the request starts, so the identity check in either callback
        // compares against the item of this binding and not an earlier one.
        item.getBitmapImage(object : Item.ImageListener{
            override fun onDone(image: Bitmap) {
                activity?.runOnUiThread {
                    if (cardView.tag !== item) return@runOnUiThread
                    cardView.imageView.setImageBitmap(image)
                    cardView.imageView.visibility = View.VISIBLE
                    cardView.imageView_placeHolder.visibility = View.GONE
                }
            }

            override fun onFail() {
                activity?.runOnUiThread{
                    if (cardView.tag !== item) return@runOnUiThread
                    cardView.imageView_placeHolder.visibility = View.VISIBLE
                    cardView.imageView.visibility = View.GONE
                }
            }
        })

        //Set item type
        cardView.textView_type.text = "${item.type} x${item.quantity}"

        //Setting background banner color
        // and label text
        if (item.endDate == null){
            cardView.textView_label.text = "${item.label}"
            // Both banners get a colour in every branch, so a recycled card never keeps the
            // previous item's colour.
            cardView.cl_topBanner.setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkTransp))
            cardView.ll_bottom_banner.setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkTransp))
        } else {
            item.endDate?.let {
                // Whole days from now until the end date drive both the label suffix and the
                // colour choice below.
                val daysUntilEndCount = DateManager.getDaysNumberBetweenDates(System.currentTimeMillis(), it)
                cardView.textView_label.text = "${item.label} ($daysUntilEndCount${cardView.context.getString(R.string.day_abreviation)})"
                // The preference is stored in weeks; for example, 2 weeks gives a threshold of 14
                // days.
                val timeLeftDays = PreferencesManager.getWeeksTimeLeftPref(cardView.context) * 7

                // The thresholds are tested in order, so the first match wins. With a 14-day
                // preference, 0 days gives the first alert colour, 5 gives the second and 10 gives
                // the third. 20 falls through to the default colour.
                if (daysUntilEndCount <= 1){
                    //colorAlert
                    cardView.cl_topBanner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert1Transp))
                    cardView.ll_bottom_banner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert1Transp))
                } else if (daysUntilEndCount <= 7){
                    //colorWarning
                    cardView.cl_topBanner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert2Transp))
                    cardView.ll_bottom_banner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert2Transp))
                } else if (daysUntilEndCount <= timeLeftDays){
                    //colorOk
                    cardView.cl_topBanner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert3Transp))
                    cardView.ll_bottom_banner.setBackgroundColor(cardView.context.getColor(R.color.colorAlert3Transp))
                } else {
                    //default color
                    cardView.cl_topBanner.setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkTransp))
                    cardView.ll_bottom_banner.setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkTransp))
                }
            }
        }

        //Alert color applied, we test activation of other options
        if (item.isInWantedList == true){
            // Comparing with true treats a null flag as false, and each flag sets its icon both
            // ways because recycled cards keep old visibility.
            cardView.imageView_wantedList.visibility = View.VISIBLE
        }else{
            cardView.imageView_wantedList.visibility = View.GONE
        }
        if (item.isToEat == true) {
            cardView.imageView_toEat.visibility = View.VISIBLE
        } else {
            cardView.imageView_toEat.visibility = View.GONE
        }
        if (item.isOpen == true) {
            cardView.imageView_alreadyOpen.visibility = View.VISIBLE
        } else {
            cardView.imageView_alreadyOpen.visibility = View.GONE
        }

        cardView.setOnClickListener {
            // The listener is replaced on every bind, so it always reports the item the card
            // currently shows.
            listener.onItemSelected(item.id.toString())
        }

        // Returning true consumes the long press, so the normal click listener does not also fire.
        cardView.setOnLongClickListener {
            listener.onItemOption(item.id.toString())
            true
        }
    }

    /**
     * Showing the placeholder image instead of the item image
     *
     */
    private fun showDefaultImageAndLoader(cardView: View){
        cardView.imageView.visibility = View.GONE
        cardView.imageView_placeHolder.visibility = View.VISIBLE
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
