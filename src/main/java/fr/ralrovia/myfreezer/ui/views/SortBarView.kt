/*
 * A bar of four tappable sections lets the user pick a sort key (name, added date, limit date or
 * quantity) and toggle its direction, then reports the choice through a listener. Each tap flips
 * the tapped key's flag and clears the other three. updateView then hides every arrow, shows one
 * arrow on the chosen section and calls requestCurrentOrderCallback. That method maps
 * currentSorting and its flag to one of eight listener methods, where a true flag means ascending.
 * No callback fires until a tap, forceCurrentSorting or an explicit requestCurrentOrderCallback.
 */
package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import fr.ralrovia.myfreezer.R

/**
 * Starts with Name as the current key and nameState true, so an untouched bar reports name
 * ascending once asked.
 */
class SortBarView(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
    newParent: ViewGroup? = null
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Builds the bar and adds it to the given parent.
     */
    constructor(context: Context, parent: ViewGroup) : this(context, null, 0, parent)

    /**
     * The Android layout inflater builds views declared in XML through the (Context, AttributeSet)
     * constructor, which this overload provides.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    enum class SortingCategory {
        Name,
        AddedDate,
        LimitDate,
        Quantity
    }

    interface SortBarListener {
        fun onSortByAddedDateAscending()
        fun onSortByAddedDateDescending()
        fun onSortByEndDateAscending()
        fun onSortByEndDateDescending()
        fun onSortByNameAscending()
        fun onSortByNameDescending()
        fun onSortByQuantityAscending()
        fun onSortByQuantityDescending()
    }

    /**
     * Stays null until setListener is called; every callback goes through a safe call, so sort
     * changes made before then update the icons but reach no one.
     */
    private var listener: SortBarListener? = null

    /**
     * At most one flag is true at any time, and only the flag for currentSorting, because every
     * path that sets one flag first clears the others.
     */
    private var nameState = true
    private var addedDateState = false
    private var quantityState = false
    private var endDateState = false
    private var currentSorting = SortingCategory.Name

    var id: String? = null

    init {
        // Inflate into this view, which then goes into the given parent if there is one
        inflate(
            context,
            R.layout.view_order_bar_view, this
        )
        newParent?.addView(this)

        initView()

        initListener()
    }

    private fun initView() {
    }

    private fun initListener() {
        findViewById<ConstraintLayout>(R.id.section_name).setOnClickListener {
            // Tapping flips this key's own flag: from the starting name ascending state, a tap
            // gives nameState false, so name descending, and a second tap goes back to ascending.
            setStates(!nameState, false, false, false)
            updateView(SortingCategory.Name)

        }

        findViewById<ConstraintLayout>(R.id.section_date).setOnClickListener {
            // The third argument is addedDate. Coming from another key, addedDateState is already
            // false, so the first tap on date gives true (ascending) and the next tap gives false
            // (descending).
            setStates(false, false, !addedDateState, false)
            updateView(SortingCategory.AddedDate)
        }

        findViewById<ConstraintLayout>(R.id.section_quantity).setOnClickListener {
            setStates(false, !quantityState, false, false)
            updateView(SortingCategory.Quantity)
        }

        findViewById<ConstraintLayout>(R.id.section_endDate).setOnClickListener {
            setStates(false, false, false, !endDateState)
            updateView(SortingCategory.LimitDate)
        }
    }

    private fun updateView(sortingCategory: SortingCategory) {
        // Hides all four arrows first, so only the section just chosen shows one.
        removeAllIcons()
        currentSorting = sortingCategory
        when (sortingCategory) {
            SortingCategory.Name -> {
                val view = findViewById<ImageView>(R.id.imageView_name)
                setIconsByState(view, nameState)
            }
            SortingCategory.AddedDate -> {
                val view = findViewById<ImageView>(R.id.imageView_date)
                setIconsByState(view, addedDateState)
            }
            SortingCategory.LimitDate -> {
                val view = findViewById<ImageView>(R.id.imageView_endDate)
                setIconsByState(view, endDateState)
            }
            SortingCategory.Quantity -> {
                val view = findViewById<ImageView>(R.id.imageView_quantity)
                setIconsByState(view, quantityState)
            }
        }
        // Reports only after the icon is set, so every tap and every forceCurrentSorting call
        // reaches the listener.
        requestCurrentOrderCallback()
    }

    /**
     * Public so that a caller can replay the current order on demand, for example after
     * setListener, which sends nothing by itself.
     */
    fun requestCurrentOrderCallback() {
        when (currentSorting) {
            SortingCategory.Name -> {
                if (nameState) {
                    listener?.onSortByNameAscending()
                } else {
                    listener?.onSortByNameDescending()
                }
            }
            SortingCategory.AddedDate -> {
                if (addedDateState) {
                    listener?.onSortByAddedDateAscending()
                } else {
                    listener?.onSortByAddedDateDescending()
                }
            }
            SortingCategory.LimitDate -> {
                if (endDateState) {
                    listener?.onSortByEndDateAscending()
                } else {
                    listener?.onSortByEndDateDescending()
                }
            }
            SortingCategory.Quantity -> {
                if (quantityState) {
                    listener?.onSortByQuantityAscending()
                } else {
                    listener?.onSortByQuantityDescending()
                }
            }
        }
    }

    /**
     * The argument order is name, quantity, addedDate, endDate, which differs from the field
     * declaration order.
     */
    private fun setStates(name: Boolean, quantity: Boolean, addedDate: Boolean, endDate: Boolean) {
        nameState = name
        quantityState = quantity
        addedDateState = addedDate
        endDateState = endDate
    }

    private fun setIconsByState(imageView: ImageView, state: Boolean) {
        // A true (ascending) flag shows the down arrow and a false flag shows the up arrow. The
        // view is made visible because removeAllIcons left it GONE.
        if (state) {
            imageView.setImageDrawable(resources.getDrawable(android.R.drawable.arrow_down_float))
        } else {
            imageView.setImageDrawable(resources.getDrawable(android.R.drawable.arrow_up_float))
        }
        imageView.visibility = VISIBLE
    }

    private fun removeAllIcons() {
        findViewById<ImageView>(R.id.imageView_name).visibility = GONE
        findViewById<ImageView>(R.id.imageView_quantity).visibility = GONE
        findViewById<ImageView>(R.id.imageView_date).visibility = GONE
        findViewById<ImageView>(R.id.imageView_endDate).visibility = GONE
    }

    fun setListener(listener: SortBarListener) {
        this.listener = listener
    }

    /**
     * Resets to name ascending and shows that arrow, but unlike a tap or forceCurrentSorting it
     * does not call the listener.
     */
    fun initBarIcons() {
        currentSorting = SortingCategory.Name
        setStates(true, false, false, false)
        removeAllIcons()
        val view = findViewById<ImageView>(R.id.imageView_name)
        setIconsByState(view, nameState)
    }

    fun forceCurrentSorting(sortingCategory: SortingCategory, ascendingState: Boolean) {
        currentSorting = sortingCategory
        // Clearing every flag first leaves only the forced key's flag possibly true. updateView
        // then shows its arrow and reports it, so (Quantity, false) ends with
        // onSortByQuantityDescending.
        setStates(false, false, false, false)
        when (currentSorting) {
            SortingCategory.Name -> {
                nameState = ascendingState
            }
            SortingCategory.AddedDate -> {
                addedDateState = ascendingState
            }
            SortingCategory.LimitDate -> {
                endDateState = ascendingState
            }
            SortingCategory.Quantity -> {
                quantityState = ascendingState
            }
        }
        updateView(currentSorting)
    }

}
