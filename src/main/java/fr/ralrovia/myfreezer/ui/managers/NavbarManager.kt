/*
 * Routes taps on a bottom navigation bar to one NavbarListener callback per entry, while
 * remembering the last selected item id. init resets that id and selects the all-items entry
 * before attaching its listener, so this call's listener is not invoked for the initial selection.
 */
package fr.ralrovia.myfreezer.ui.managers

import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.ralrovia.myfreezer.R

class NavbarManager {

    companion object {

        //The "all items" entry is selected by default
        private var currentItemId = R.id.action_toAllItems

        fun init(navbarView: BottomNavigationView, listener: NavbarListener) {
            currentItemId = R.id.action_toAllItems
            //Select item id
            navbarView.selectedItemId = R.id.action_toAllItems
            navbarView.setOnNavigationItemSelectedListener { item ->
                currentItemId = item.itemId
                // Ids outside the five known entries still update currentItemId but call no
                // callback.
                when (item.itemId) {
                    R.id.action_toAllItems -> {
                        listener.onAllItemsClick()
                    }
                    R.id.action_toAlreadyOpen -> {
                        listener.onAlreadyOpenClick()
                    }
                    R.id.action_toEatList -> {
                        listener.onToEatListClick()
                    }
                    R.id.action_toPreviousItem -> {
                        listener.onPreviousItems()
                    }
                    R.id.action_toWantedList -> {
                        listener.onWantedListClick()
                    }
                }
                // Returning true lets the tapped entry appear selected.
                return@setOnNavigationItemSelectedListener true
            }
        }
    }

    interface NavbarListener {
        fun onAllItemsClick()
        fun onAlreadyOpenClick()
        fun onToEatListClick()
        fun onPreviousItems()
        fun onWantedListClick()
    }
}
