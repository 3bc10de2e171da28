package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import fr.ralrovia.myfreezer.R

class TutoView(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
    newParent: ViewGroup? = null
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Builds the view with the layout inflated into the given parent instead of into this view.
     */
    constructor(context: Context, parent: ViewGroup) : this(context, null, 0, parent)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, 0)

    var id: String? = null

    /**
     * With a null newParent, the layout becomes a child of this view.
     */
    init {
        // Inflate into the given parent, or into this view when none is given
        inflate(
            context,
            R.layout.view_tuto, newParent ?: this
        )

        initView()

    }

    private fun initView() {
    }


}
