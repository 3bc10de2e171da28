package fr.ralrovia.myfreezer.ui.managers

import android.content.Context
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import fr.ralrovia.myfreezer.R
import io.reactivex.subjects.PublishSubject

/**
 * Holds the toolbar buttons (cloud, store, list style) as process-wide state. Every tap is sent on
 * one shared subject; the list style button also flips listStyleState and its icon.
 */
class ToolbarManager {

    enum class ITEMS {
        CLOUD, PLAY_STORE, LIST_STYLE, MOSAIC_STYLE
    }

    companion object {

        /**
         * Process-wide: each init replaces the menu kept from the previous toolbar.
         */
        private var menu: Menu? = null

        /**
         * Kept so a show or hide asked before the menu exists is applied once init runs.
         */
        private var areButtonsVisible = true

        /**
         * True while the items are shown as a list, false in mosaic.
         */
        var listStyleState = true

        /**
         * A PublishSubject keeps nothing, so a subscriber only gets the taps made after it
         * subscribes.
         */
        private val toolbarButtonsListener: PublishSubject<ITEMS> = PublishSubject.create()

        fun getToolbarButtonsListener(): PublishSubject<ITEMS> {
            return toolbarButtonsListener
        }

        /**
         * The buttons are the items of the toolbar's menu, so the menu is what is kept.
         */
        fun init(context: Context, menu: Menu, toolbar: Toolbar) {
            ToolbarManager.menu = menu

            menu.findItem(R.id.action_cloud)?.setOnMenuItemClickListener {
                toolbarButtonsListener.onNext(ITEMS.CLOUD)
                true
            }
            menu.findItem(R.id.action_playStore)?.setOnMenuItemClickListener {
                toolbarButtonsListener.onNext(ITEMS.PLAY_STORE)
                true
            }
            menu.findItem(R.id.action_listStyle)?.setOnMenuItemClickListener {
                // The icon shows the style a tap switches to, so after switching it shows the
                // style that was just left.
                listStyleState = !listStyleState
                // E.g. in list style (true) a tap sets mosaic (false), and the icon becomes the
                // list icon.
                setListIconStyleByState(context, !listStyleState)
                toolbarButtonsListener.onNext(if (listStyleState) ITEMS.LIST_STYLE else ITEMS.MOSAIC_STYLE)
                true
            }
            // Applies a show or hide that was asked before this menu existed.
            setButtonsVisibility(areButtonsVisible)
        }

        /**
         * isListIcon true shows the list icon, false the mosaic icon.
         */
        fun setListIconStyleByState(context: Context, isListIcon: Boolean) {
            val iconId = if (isListIcon) R.drawable.icon_list else R.drawable.icon_mosaic
            // Without a menu nothing happens and the icon is not remembered, unlike the
            // visibility.
            menu?.findItem(R.id.action_listStyle)?.icon = ContextCompat.getDrawable(context, iconId)
        }

        fun showAllButtons() {
            setButtonsVisibility(true)
        }

        fun hideAllButtons() {
            setButtonsVisibility(false)
        }

        private fun setButtonsVisibility(isVisible: Boolean) {
            // Stored before the menu check, so init can apply it later.
            areButtonsVisible = isVisible
            menu?.let {
                it.findItem(R.id.action_cloud)?.isVisible = isVisible
                it.findItem(R.id.action_playStore)?.isVisible = isVisible
                it.findItem(R.id.action_listStyle)?.isVisible = isVisible
            }
        }
    }
}
