/*
 * Card view that inflates the simple-item card layout as soon as it is built, placing that layout
 * in the given parent when one is passed and inside itself otherwise.
 */
package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.cardview.widget.CardView

import fr.ralrovia.myfreezer.R

class ItemSimpleCardView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
            newParent: ViewGroup? = null)
    : CardView(context, attrs, defStyle) {
    var id: String? = null

    init {
        inflate(context, R.layout.cardview_item_simple, newParent ?: this)
        initView()
    }

    private fun initView() {

    }
}
