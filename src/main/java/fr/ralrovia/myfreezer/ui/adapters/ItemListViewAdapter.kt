/*
 * Renders each Item as a card with its image, type, label, description, dates, quantity and status
 * icons. Card taps, long presses and the quantity buttons reach ItemListListener as the item's id
 * string. The image arrives asynchronously through Item.getBitmapImage and is posted to the UI
 * thread via the activity. The card's tag is set to the item before that request, so a reply for a
 * recycled card can be detected. Views are set on both branches of every check because cards are
 * reused, and the background colour of the type label shows how close the end date is.
 */
package fr.ralrovia.myfreezer.ui.adapters

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.PreferencesManager

/**
 * When activity is null, image results are never applied, because both callbacks reach the views
 * only through activity?.runOnUiThread.
 */
class ItemListViewAdapter(val activity: FragmentActivity?,
                          val itemList: MutableList<Item>,
                          val listener: ItemListListener
)
    : RecyclerView.Adapter<ItemListViewAdapter.ViewHolder>() {


	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

		val v = LayoutInflater.from(parent.context).inflate(R.layout.cardview_item_simple, parent, false)

		return ViewHolder(v)
	}


	override fun onBindViewHolder(holder: ViewHolder, position: Int) {

		val cardView = holder.itemView
		val item = itemList[position]

		//The image is delivered through a callback, so the views are updated on the UI thread
		cardView.tag = item
		item.getBitmapImage(object : Item.ImageListener {

			override fun onDone(image: Bitmap) {
				// The callback may capture a card that has since been recycled for another item;
				// the card's tag tells, and a late image for another item is dropped.
				activity?.runOnUiThread {
					// The check is by reference (!==), so a different Item object counts as a
					// different item even if its content is equal.
					if (cardView.tag !== item) return@runOnUiThread
					cardView.findViewById<ImageView>(R.id.imageView).setImageBitmap(image)
					cardView.findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
					cardView.findViewById<ImageView>(R.id.imageView_placeHolder).visibility = View.GONE
				}
			}

			override fun onFail() {
				activity?.runOnUiThread {
					if (cardView.tag !== item) return@runOnUiThread
					cardView.findViewById<ImageView>(R.id.imageView_placeHolder).visibility = View.VISIBLE
					cardView.findViewById<ImageView>(R.id.imageView).visibility = View.GONE
				}
			}
		})

		cardView.findViewById<TextView>(R.id.textView_type).text = item.type
		cardView.findViewById<TextView>(R.id.textView_label).text = item.label

		// A null description and an empty one both show the no-description text.
		if(item.description.isNullOrEmpty()) {
			cardView.findViewById<TextView>(R.id.textView_description).text = cardView.context.getString(R.string.card_no_description)
		}
		else {
			cardView.findViewById<TextView>(R.id.textView_description).text = item.description
		}

		val addedDate = item.addedDate
		// addedDate is copied to a local val so that Kotlin can smart-cast it to non-null for the
		// call below.
		if(addedDate == null) {
			cardView.findViewById<TextView>(R.id.textView_addedDate).text = cardView.context.getString(R.string.card_no_date)
		} else {
			cardView.findViewById<TextView>(R.id.textView_addedDate).text = DateManager.getSimpleStringDateFromTimestamp(addedDate)
		}

		if(item.endDate == null) {
			cardView.findViewById<TextView>(R.id.textView_endDate).text = cardView.context.getString(R.string.card_no_date)
			cardView.findViewById<TextView>(R.id.textView_type).setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkLight))
		} else {

			// endDate is read again through let because a property cannot be smart-cast after the
			// null check above.
			item.endDate?.let { endDate ->
				val daysLeft = DateManager.getDaysNumberBetweenDates(System.currentTimeMillis(), endDate)

				cardView.findViewById<TextView>(R.id.textView_endDate).text = DateManager.getSimpleStringDateFromTimestamp(endDate) + " (" + daysLeft + cardView.context.getString(R.string.day_abreviation) + ")"

				val dayBeforeAlert = PreferencesManager.getWeeksTimeLeftPref(cardView.context) * 7

				// The order of the checks sets the bands. With a weeks preference of 3,
				// dayBeforeAlert is 21: a daysLeft of 1 or less (including negative values) gives
				// colorAlert1, 5 gives colorAlert2, 15 gives colorAlert3 and 30 gives the default.
				// With a preference of 1 week or less, the colorAlert3 band is empty.
				if(daysLeft <= 1) {
					cardView.findViewById<TextView>(R.id.textView_type).setBackgroundColor(cardView.context.getColor(R.color.colorAlert1))
				} else if(daysLeft <= 7) {
					cardView.findViewById<TextView>(R.id.textView_type).setBackgroundColor(cardView.context.getColor(R.color.colorAlert2))
				} else if(daysLeft <= dayBeforeAlert){
					cardView.findViewById<TextView>(R.id.textView_type).setBackgroundColor(cardView.context.getColor(R.color.colorAlert3))
				} else {
					cardView.findViewById<TextView>(R.id.textView_type).setBackgroundColor(cardView.context.getColor(R.color.colorPrimaryDarkLight))
				}
			}
		}

		cardView.findViewById<TextView>(R.id.textView_quantity).text = item.quantity.toString()

		// Comparing with == true treats a null flag as false, so the icon is hidden.
		if(item.isOpen == true) {
			cardView.findViewById<ImageView>(R.id.imageView_alreadyOpen).visibility = View.VISIBLE
		} else {
			cardView.findViewById<ImageView>(R.id.imageView_alreadyOpen).visibility = View.GONE
		}

		if(item.isInWantedList == true) {
			cardView.findViewById<ImageView>(R.id.imageView_wantedList).visibility = View.VISIBLE
		} else {
			cardView.findViewById<ImageView>(R.id.imageView_wantedList).visibility = View.GONE
		}

		if(item.isToEat == true) {
			cardView.findViewById<ImageView>(R.id.imageView_toEat).visibility = View.VISIBLE
		} else {
			cardView.findViewById<ImageView>(R.id.imageView_toEat).visibility = View.GONE
		}


		// INVISIBLE rather than GONE keeps the button's space in the layout, and the minus button
		// cannot be tapped at zero.
		if(item.quantity == 0) {
			cardView.findViewById<Button>(R.id.button_less).visibility = View.INVISIBLE
		} else {
			cardView.findViewById<Button>(R.id.button_less).visibility = View.VISIBLE
		}

		initListener(cardView, item)

	}


	/**
	 * Listeners are set again at every bind and capture this item, so a reused card reports the id
	 * of the item it now shows. The long-press handler returns true to consume the event.
	 */
	private fun initListener(cardView: View, item:Item) {

		cardView.setOnClickListener {
			listener.onItemSelected(item.id.toString())
		}

		cardView.setOnLongClickListener {
			listener.onItemOption(item.id.toString())
			true
		}

		cardView.findViewById<Button>(R.id.button_more).setOnClickListener {
			listener.onItemQuantityMore(item.id.toString())
		}

		cardView.findViewById<Button>(R.id.button_less).setOnClickListener {
			listener.onItemQuantityLess(item.id.toString())
		}
	}


	private fun showDefaultImageAndLoader(cardView: View) {
		cardView.findViewById<ImageView>(R.id.imageView).visibility = View.GONE
		cardView.findViewById<ImageView>(R.id.imageView_placeHolder).visibility = View.VISIBLE
	}


	override fun getItemCount(): Int {
		return itemList.size
	}


	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

	}


	/**
	 * Every callback receives item.id converted to a String, never an adapter position.
	 */
	interface ItemListListener {

		fun onItemSelected(itemId: String)
		fun onItemOption(itemId: String)
		fun onItemQuantityMore(itemId: String)
		fun onItemQuantityLess(itemId: String)
	}
}
