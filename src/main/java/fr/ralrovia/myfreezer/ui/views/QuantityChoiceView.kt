/*
 * Counter widget that keeps a whole quantity, starting at 1, in step with an editable number field
 * and plus and minus buttons. Typed text is parsed, capped at the optional maximum and reported to
 * the listener. Each button press changes the value by one and writes it into the field, which
 * runs the same text watcher again. Both paths show or hide the buttons from the new value, so
 * allowQuantityZero and setMaxQuantity only show on screen after the next update, such as
 * setQuantityValue.
 */
package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import fr.ralrovia.myfreezer.R
import kotlinx.android.synthetic.main.quantity_choice.view.*

class QuantityChoiceView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
            newParent: ViewGroup? = null) : LinearLayout(context, attrs, defStyle) {
    var id: String? = null
    var quantity = 1
        private set
    // When set, the minus button stays visible at 1 so the value can be stepped down to 0.
    private var allowQuantityZero = false
    // Null means no cap, and then the plus button's visibility is never changed.
    private var maxQuantity: Int? = null
    private var listener: QuantityChoiceListener? = null

    init {
        inflate(context, R.layout.quantity_choice, this)
        newParent?.addView(this)
        initView()
        initListener()
    }

    private fun initListener() {
        editText_quantityNumber.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Emptying the field makes the watcher report onQuantityCleared, while quantity
                // keeps its last value.
                editText_quantityNumber.text.clear()
            }
        }
        editText_quantityNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (s.isNotEmpty()) {
                        val newInputedQuantity = s.toString().toInt()
                        // Values above the maximum are replaced by the maximum
                        maxQuantity?.let {
                            if (newInputedQuantity > it) {
                                quantity = it
                                editText_quantityNumber.setText(maxQuantity.toString())
                                return
                            }
                        }
                        quantity = newInputedQuantity
                        manageButtonsLess(quantity)
                        manageButtonMore(quantity)
                        listener?.onNewQuantity(quantity)
                    } else {
                        listener?.onQuantityCleared()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        button_more.setOnClickListener {
            // setText in manageNewQuantity also fires the watcher, so the listener receives the
            // new value from both.
            manageNewQuantity(++quantity)
        }
        button_less.setOnClickListener {
            manageNewQuantity(--quantity)
        }
    }

    private fun manageNewQuantity(quantity: Int, hasToManageButtonMore: Boolean = true) {
        editText_quantityNumber.setText(quantity.toString())
        manageButtonsLess(quantity)
        if (hasToManageButtonMore) {
            manageButtonMore(quantity)
        }
        editText_quantityNumber.clearFocus()
        listener?.onNewQuantity(quantity)
    }

    private fun manageButtonsLess(quantity: Int) {
        // With zero allowed, 1 shows the minus button and 0 hides it; otherwise 1 or less hides
        // it.
        if (allowQuantityZero && quantity == 1) {
            showButtonLess()
        } else if (quantity <= 1) {
            hideButtonLess()
        } else {
            showButtonLess()
        }
    }

    private fun manageButtonMore(quantity: Int) {
        maxQuantity?.let {
            if (quantity >= it) {
                button_more.visibility = View.INVISIBLE
            } else {
                button_more.visibility = View.VISIBLE
            }
        }
    }

    private fun showButtonLess() {
        button_less.visibility = View.VISIBLE
    }

    private fun hideButtonLess() {
        button_less.visibility = View.INVISIBLE
    }

    private fun initView() {

    }

    fun allowQuantityZero() {
        allowQuantityZero = true
    }

    fun setMaxQuantity(maxQuantity: Int) {
        this.maxQuantity = maxQuantity
    }

    fun setListener(listener: QuantityChoiceListener) {
        this.listener = listener
    }

    fun setQuantityValue(quantity: Int) {
        this.quantity = quantity
        editText_quantityNumber.setText("$quantity")
        manageButtonsLess(quantity)
        manageButtonMore(quantity)
    }

    interface QuantityChoiceListener {
        fun onNewQuantity(quantity: Int)
        fun onQuantityCleared()
    }
}
