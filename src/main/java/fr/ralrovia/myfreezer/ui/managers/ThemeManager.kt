/*
 * Styles buttons in code by tinting a shape drawable as background and setting padding, height,
 * text color, typeface and enabled state. Both public functions pick the drawable the same way and
 * finish through applyDefaultButtonStyle. They differ in the default tint (colorAccent or
 * colorDisable) and in whether the button ends up enabled.
 */
package fr.ralrovia.myfreezer.ui.managers

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.widget.Button
import androidx.core.content.ContextCompat
import fr.ralrovia.myfreezer.R

class ThemeManager {

    companion object {

        /**
         * Default paddings in dp, converted to pixels in applyDefaultButtonStyle.
         */
        const val BUTTON_DEFAULT_HOR_PADDING = 15
        const val BUTTON_DEFAULT_VER_PADDING = 15

        /**
         * isRound takes precedence over isRect when both are true; with neither, the plain
         * button_style drawable is used.
         */
        fun applyButtonStyle(button: Button, backgroundColor: Int? = null, isRound: Boolean = false, isRect: Boolean = false, verticalPadding: Int? = null, horPadding: Int? = null) {
            var buttonStyleId = R.drawable.button_style
            if (isRound) {
                buttonStyleId = R.drawable.button_round_style
            } else if (isRect) {
                buttonStyleId = R.drawable.button_rect_style
            }

            // The !! throws if the drawable resource cannot be loaded.
            val drawable = ContextCompat.getDrawable(button.context, buttonStyleId)!!
            // mutate keeps the tint on this button only, not on other views sharing the same
            // drawable's state.
            val wrappedDrawable = drawable.mutate()
            // SRC_IN keeps the drawable's shape and transparency and paints it entirely in the
            // chosen color.
            wrappedDrawable.setColorFilter(backgroundColor ?: button.context.resources.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)
            button.background = wrappedDrawable
            button.setTextColor(Color.WHITE)

            applyDefaultButtonStyle(button, horPadding ?: BUTTON_DEFAULT_HOR_PADDING, verticalPadding ?: BUTTON_DEFAULT_VER_PADDING)

            button.typeface = Typeface.DEFAULT
            button.setTextColor(Color.WHITE)

            button.isEnabled = true
            button.isClickable = true
        }

        /**
         * isClickable drives both isEnabled and isClickable, so by default the disabled style also
         * blocks clicks.
         */
        fun applyDisableButtonStyle(button: Button, isClickable: Boolean = false, backgroundColor: Int? = null, isRound: Boolean = false, isRect: Boolean = false, verticalPadding: Int? = null, horPadding: Int? = null) {
            var buttonStyleId = R.drawable.button_style
            if (isRound) {
                buttonStyleId = R.drawable.button_round_style
            } else if (isRect) {
                buttonStyleId = R.drawable.button_rect_style
            }

            val drawable = ContextCompat.getDrawable(button.context, buttonStyleId)!!
            val wrappedDrawable = drawable.mutate()
            wrappedDrawable.setColorFilter(backgroundColor ?: button.context.resources.getColor(R.color.colorDisable), PorterDuff.Mode.SRC_IN)
            button.background = wrappedDrawable
            button.setTextColor(Color.WHITE)

            applyDefaultButtonStyle(button, horPadding ?: BUTTON_DEFAULT_HOR_PADDING, verticalPadding ?: BUTTON_DEFAULT_VER_PADDING)

            button.typeface = Typeface.DEFAULT
            button.setTextColor(Color.WHITE)

            button.isEnabled = isClickable
            button.isClickable = isClickable
        }

        /**
         * Sets the button's size from its current text size, so text size changes should come
         * before this call.
         */
        private fun applyDefaultButtonStyle(button: Button, defaultHorizontalPadding: Int, defaultVerticalPadding: Int) {
            //Padding

            val horizontalPadding = DisplayerManager.dpToPx(defaultHorizontalPadding)
            // Top and bottom padding are zero; the vertical space comes from the explicit height
            // set below.
            button.setPadding(horizontalPadding,0, horizontalPadding,0)
            button.isAllCaps = false

            //Height
            val height = (button.textSize * 2).toInt()
            // textSize is in pixels, so 42px text gives a minimum height of 84px.
            button.minimumHeight = height
            // The vertical padding is converted from dp like the horizontal one. With 42px text, the
            // default 15 and a density of 1, the height is 84 + 30 = 114.
            button.height = height + (2 * DisplayerManager.dpToPx(defaultVerticalPadding))
        }
    }
}
