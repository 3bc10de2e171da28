/*
 * Letter index that fills its letter container with one text view for "#" and one for each letter
 * a to z, 27 in all. A touch down on a letter sends that letter's text to the listener and
 * highlights it. previousLetterFocused remembers the highlighted view so that the next touch can
 * reset it first. Only the touch down is handled, and all other touch events are left unhandled.
 */
package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import fr.ralrovia.myfreezer.R
import kotlinx.android.synthetic.main.view_side_index_bar.view.*

class SideIndexBarView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
            newParent: ViewGroup? = null)
    : LinearLayout(context, attrs, defStyle) {
    var id: String? = null
    private var listener: SideIndexBarListener? = null
    private var previousLetterFocused: TextView? = null

    init {
        inflate(context, R.layout.view_side_index_bar, newParent ?: this)
        initView()
        initListener()
    }

    private fun initListener() {

    }

    // Builds the index: "#" followed by the letters a to z
    private fun initView() {
        // Inflating with a null root returns the letter view itself, detached, so it can be cast
        // and added to the container.
        var textView = inflate(context, R.layout.side_index_letters, null) as TextView
        textView.text = "#"
        textView.setOnTouchListener { v, event ->
            onIndexListClick(v, event)
        }
        section_letters.addView(textView)
        for (letter in 'a'..'z') {
            textView = inflate(context, R.layout.side_index_letters, null) as TextView
            textView.text = letter.toString()
            textView.setOnTouchListener { v, event ->
                onIndexListClick(v, event)
            }
            section_letters.addView(textView)
        }
        section_letters.requestLayout()
    }

    private fun onIndexListClick(view: View?, motionEvent: MotionEvent?): Boolean {
        motionEvent?.let {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // The previous letter is reset before the new one is highlighted, so touching the
                // same letter twice leaves it highlighted.
                previousLetterFocused?.let { setFocusState(it, false) }
                val clickedLetter = view as TextView
                val letter = clickedLetter.text.toString()
                listener?.onIndexTouch(letter)
                setFocusState(clickedLetter, true)
                previousLetterFocused = clickedLetter
                // Returning true claims the touch gesture for this letter view.
                return true
            }
        }
        return false
    }

    private fun setFocusState(textView: TextView, enable: Boolean) {
        if (enable) {
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            textView.setTextColor(resources.getColor(R.color.colorAccent))
            // Sizes given this way are in sp; the highlighted letter grows from 11 to 14.
            textView.textSize = 14f
        } else {
            textView.setTypeface(Typeface.DEFAULT)
            textView.setTextColor(Color.WHITE)
            textView.textSize = 11f
        }
    }

    fun setListener(listener: SideIndexBarListener) {
        this.listener = listener
    }

    interface SideIndexBarListener {
        fun onIndexTouch(letter: String)
    }
}
