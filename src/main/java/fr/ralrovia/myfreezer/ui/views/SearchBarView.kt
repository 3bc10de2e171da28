/*
 * Search field with one right-hand icon that works in two modes. In the default clear mode every
 * text change is sent to the listener's onSearch, and the icon empties the field. After
 * setValidationButton the field stops reporting changes, and the icon or the keyboard's done or
 * next action sends the text to onTextValidation instead. The listener is optional, so events that
 * come before setListener are dropped.
 */
package fr.ralrovia.myfreezer.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import fr.ralrovia.myfreezer.R
import kotlinx.android.synthetic.main.view_searchbar.view.*

class SearchBarView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
            defStyle: Int = 0, newParent: ViewGroup? = null)
    : LinearLayout(context, attrs, defStyle) {
    var id: String? = null
    private var listener: SearchBarListener? = null
    // In clear mode the right icon clears the text; otherwise it validates it
    private var isClearMode = true
    init {
        inflate(context, R.layout.view_searchbar, newParent ?: this)
        initView()
        initListener()
    }

    private fun initListener() {
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (isClearMode) {
                    listener?.onSearch(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        }
        editText.addTextChangedListener(textWatcher)
        val onEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // The event is consumed only when non-empty text was sent; returning false leaves
                // the keyboard action to its default handling, so empty text or other actions pass
                // through.
                if (!isClearMode) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_ACTION_NEXT) {
                        if (editText.text.isNotEmpty()) {
                            listener?.onTextValidation(editText.text.toString())
                            return true
                        }
                    }
                }
                return false
            }
        }
        editText.setOnEditorActionListener(onEditorActionListener)
        imageView_delete.setOnClickListener {
            if (isClearMode) {
                // Clearing the text runs the watcher, so in this mode the listener also receives
                // onSearch with an empty string.
                clearText()
            } else {
                // Unlike the keyboard path, a tap sends the text even when it is empty.
                listener?.onTextValidation(editText.text.toString())
            }
        }
    }

    private fun initView() {

    }

    fun setListener(listener: SearchBarListener) {
        this.listener = listener
    }

    fun clearText() {
        editText.text.clear()
    }

    fun setHint(hint: String) {
        editText.hint = hint
    }

    fun setValidationButton() {
        isClearMode = false
        // mutate gives this view its own drawable state, so the green tint does not spread to
        // other users of the same icon resource.
        val validationDrawable = context.getDrawable(R.drawable.icon_validation_2)?.mutate()
        validationDrawable?.setColorFilter(context.getColor(R.color.colorGreen),
                PorterDuff.Mode.SRC_IN)
        imageView_delete.setImageDrawable(validationDrawable)
    }

    fun setCapSentenceStyle() {
        // Replaces the whole input type with plain text capitalising sentences; other flags set in
        // the layout are dropped.
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }

    interface SearchBarListener {
        fun onSearch(text: String)
        /**
         * Empty default body, so listeners that only search need to implement only onSearch.
         */
        fun onTextValidation(text: String) {}
    }
}
