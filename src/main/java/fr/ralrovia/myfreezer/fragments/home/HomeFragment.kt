/*
 * Shows the user's stored items in a RecyclerView on the home screen and keeps that list in step
 * with the local database, the cloud synch job and user actions. itemsShown is the one list both
 * adapters read, and every view path (navbar tabs, type spinner, search, sort) rebuilds it through
 * showItemsInListView. That rebuild applies the spinner's type filter and hides zero-quantity
 * items except in the previous-items and wanted-list tabs. Toolbar, bottom sheet, main-activity,
 * FAB and database events arrive as Rx streams that are subscribed in onResume and dropped in
 * onPause. The first load runs on a worker thread started in onViewCreated, and isInitDone, set
 * once that first list is shown, gates the synch restart on resume.
 */
package fr.ralrovia.myfreezer.fragments.home

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.couchbase.lite.Document
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.database.objects.ItemImageExport
import fr.ralrovia.myfreezer.managers.AdManager
import fr.ralrovia.myfreezer.managers.AppManager
import fr.ralrovia.myfreezer.managers.ClickManager
import fr.ralrovia.myfreezer.managers.DataManager
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.FirestoreManager
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.managers.SystemInteractionManager
import fr.ralrovia.myfreezer.objects.JsonDataParser
import fr.ralrovia.myfreezer.ui.adapters.BottomSheetAdapter
import fr.ralrovia.myfreezer.ui.adapters.ItemListViewAdapter
import fr.ralrovia.myfreezer.ui.adapters.ItemMosaicListViewAdapter
import fr.ralrovia.myfreezer.ui.dialogs.BottomSheetDialog
import fr.ralrovia.myfreezer.ui.dialogs.CloudConnectionDialog
import fr.ralrovia.myfreezer.ui.dialogs.ItemAdditionOrModificationDialog
import fr.ralrovia.myfreezer.ui.managers.DialogManager
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import fr.ralrovia.myfreezer.ui.managers.NavbarManager
import fr.ralrovia.myfreezer.ui.managers.ToolbarManager
import fr.ralrovia.myfreezer.ui.views.SearchBarView
import fr.ralrovia.myfreezer.ui.views.SortBarView
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.random.Random

class HomeFragment : Fragment() {

    private lateinit var homeViewModel: HomeViewModel
    /**
     * Both list adapters receive this exact list object in initSimpleItemRecyclerView and
     * initMosaicItemRecyclerView, so it is only ever changed in place (clear, addAll, add, remove)
     * and never reassigned. Each change must be followed by a notify call on the adapter. The sort
     * listeners read it as their source, so sorting works on whatever the current tab, type filter
     * and search left in it.
     */
    private val itemsShown = mutableListOf<Item>()
    /**
     * Loaded from preferences in onViewCreated and flipped by the toolbar style buttons. Besides
     * choosing the adapter and layout manager, it swaps what a row tap and a row option click do
     * in itemListViewListener.
     */
    private var isInMosaicStyle = false
    /**
     * manageBackPress only ever sets this to true, so once one back press has shown the hint
     * snackbar, the next backPress action finishes the activity.
     */
    var firstBackDone = false
    /**
     * Becomes true at the end of runInitListDone, after the first list, the spinner and the synch
     * job are in place. onResume uses it so the synch job is not started before the first load,
     * and runManageItemReception uses it to stop waiting when the store is legitimately empty.
     */
    private var isInitDone = false
    /**
     * Read by the search listener, the spinner listener, getItemsByCurrentFilters and the
     * empty-state logic. It must be set before a list is shown, because the zero-quantity rule
     * depends on it.
     */
    var currentNavCategory = ItemsManager.NAV_CATEGORIES.All

    /**
     * Each handler calls manageCategoryChange first. That call clears the search bar, resets the
     * sort icons and shows the FAB by its defaults. The handler then sets the category, reloads
     * from ItemsManager, and hides the FAB again for every tab except All. Reversing that order
     * would leave the FAB visible on the other tabs.
     */
    private val navbarListener = object : NavbarManager.NavbarListener {
        override fun onPreviousItems() {
            manageCategoryChange()
            // The category is assigned before showItemsInListView because getItemsByCurrentFilters
            // reads it. Here PreviousItems keeps items whose quantity is 0, which the All tab
            // would drop.
            currentNavCategory = ItemsManager.NAV_CATEGORIES.PreviousItems
            showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
            DisplayerManager.hideFab()
        }

        override fun onAllItemsClick() {
            manageCategoryChange()
            currentNavCategory = ItemsManager.NAV_CATEGORIES.All
            showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
            DisplayerManager.showFab()
        }

        override fun onWantedListClick() {
            manageCategoryChange()
            currentNavCategory = ItemsManager.NAV_CATEGORIES.WantedList
            showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
            DisplayerManager.hideFab()
        }

        override fun onToEatListClick() {
            manageCategoryChange()
            currentNavCategory = ItemsManager.NAV_CATEGORIES.ToEat
            showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
            DisplayerManager.hideFab()
            // The to-eat view always switches the sort bar to limit date, ascending.
            requireView().findViewById<SortBarView>(R.id.sortBarView)
                .forceCurrentSorting(SortBarView.SortingCategory.LimitDate, true)
        }

        override fun onAlreadyOpenClick() {
            manageCategoryChange()
            currentNavCategory = ItemsManager.NAV_CATEGORIES.AlreadyOpen
            showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
            DisplayerManager.hideFab()
        }
    }

    /**
     * Every handler sorts a copy of itemsShown and hands it to showItemsInListView. That call runs
     * the filters again and replaces the list's contents, so a sort keeps the current search and
     * type filter and scrolls back to the top.
     */
    private val sortBarListener = object : SortBarView.SortBarListener {

        override fun onSortByEndDateDescending() {

            // Items without an end date are split off and appended after the sorted dated items in
            // both directions, so undated items always end up at the bottom. For example, end
            // dates [5, null, 2] sorted descending give [5, 2, null], and ascending give [2, 5,
            // null].
            val itemWithDate: List<Item> =
                itemsShown.filter { it.endDate != null }

            val itemsWithoutDate: List<Item> =
                itemsShown.filter { it.endDate == null }

            val orderedList =
                itemWithDate.sortedBy { it.endDate }.reversed()

            val finalList = mutableListOf<Item>()
            finalList.addAll(orderedList)
            finalList.addAll(itemsWithoutDate)

            showItemsInListView(finalList)
        }

        override fun onSortByEndDateAscending() {

            val itemWithDate: List<Item> =
                itemsShown.filter { it.endDate != null }

            val itemsWithoutDate: List<Item> =
                itemsShown.filter { it.endDate == null }

            val orderedList =
                itemWithDate.sortedBy { it.endDate }

            val finalList = mutableListOf<Item>()
            finalList.addAll(orderedList)
            finalList.addAll(itemsWithoutDate)

            showItemsInListView(finalList)
        }

        override fun onSortByAddedDateDescending() {

            // The descending variants all use ascending sortedBy followed by reversed, so the
            // added-date, name and quantity descending lists are exact mirrors of their ascending
            // lists.
            val orderedList =
                itemsShown.sortedBy { it.addedDate }
                    .reversed()

            showItemsInListView(orderedList)
        }

        override fun onSortByAddedDateAscending() {

            val orderedList =
                itemsShown.sortedBy { it.addedDate }

            showItemsInListView(orderedList)
        }

        override fun onSortByNameDescending() {
            // Labels are compared with String's natural ordering, which compares UTF-16 code units
            // and is case-sensitive. Capitalised labels therefore sort before lowercase ones, for
            // example "Zucchini" before "apple", and accented first letters sort after "z".
            val orderedList =
                itemsShown.sortedBy { it.label }
                    .reversed()

            showItemsInListView(orderedList)
        }

        override fun onSortByNameAscending() {
            val orderedList =
                itemsShown.sortedBy { it.label }

            showItemsInListView(orderedList)
        }

        override fun onSortByQuantityDescending() {
            val orderedList =
                itemsShown.sortedBy { it.quantity }
                    .reversed()

            showItemsInListView(orderedList)
        }

        override fun onSortByQuantityAscending() {
            val orderedList = itemsShown.sortedBy { it.quantity }

            showItemsInListView(orderedList)
        }
    }

    private val searchBarListener = object : SearchBarView.SearchBarListener {
        // The candidate list is rebuilt from the full category list on every call rather than from
        // itemsShown, so widening a search brings back items that a narrower search hid. The
        // result comes in ItemsManager order, and unlike the spinner listener, this handler does
        // not ask the sort bar to reapply its order.
        override fun onSearch(searchedText: String) {

            // The search text and each label both go through ItemsManager.removeAccents and are
            // lowercased with the default locale, so the match is a case-insensitive substring
            // test on those converted forms.
            val unaccentSearch = ItemsManager.removeAccents(searchedText)
            val processList = mutableListOf<Item>()

            // Position 0 of the spinner is the filter label that updateTypeFilter puts first, so
            // only a position above 0 means a real type is selected.
            if (requireView().findViewById<Spinner>(R.id.spinner_itemTypes).selectedItemPosition != 0) {
                //filter by type
                val selectedType = requireView().findViewById<Spinner>(R.id.spinner_itemTypes)
                    .getItemAtPosition(
                        requireView().findViewById<Spinner>(R.id.spinner_itemTypes).selectedItemPosition
                    )
                    ?.toString()
                // If the spinner returns no value for the selected position, processList stays
                // empty and the search shows no items at all.
                if (selectedType != null) {
                    val filteredList = ItemsManager.filterItemsByType(
                        selectedType,
                        ItemsManager.getAllItemsByCategory(currentNavCategory)
                    )
                    processList.addAll(filteredList)
                }
            } else {
                processList.addAll(ItemsManager.getAllItemsByCategory(currentNavCategory))
            }

            val finalList = mutableListOf<Item>()

            // An item whose label is null never matches, because the safe call falls through to
            // false. The visible list is then replaced through showItemsInListView, which also
            // applies the zero-quantity rule.
            processList.forEach { item ->

                val isCorresponding = item.label?.let {
                    ItemsManager.removeAccents(it).lowercase(Locale.getDefault())
                        .contains(unaccentSearch.lowercase(Locale.getDefault()))
                } ?: false

                if (isCorresponding) {
                    finalList.add(item)
                }
            }

            showItemsInListView(finalList)
        }
    }

    /**
     * In list mode a row tap opens the bottom-sheet options and the option control opens the
     * modify dialog. In mosaic mode the two are swapped, as decided by isInMosaicStyle at event
     * time.
     */
    private val itemListViewListener = object : ItemListViewAdapter.ItemListListener {
        override fun onItemSelected(itemId: String) {
            // The id is resolved to a position in itemsShown because showItemOptions indexes that
            // list. An id that is no longer shown, for example because a rebuild filtered it out,
            // gives -1 and the event is dropped.
            val position = itemsShown.indexOfFirst { it.id == itemId }
            if (position == -1) return

            if (isInMosaicStyle) {
                showModifyItemDialog(itemId)
            } else {
                showItemOptions(itemId, position)
            }
        }

        override fun onItemOption(itemId: String) {
            val position = itemsShown.indexOfFirst { it.id == itemId }
            if (position == -1) return

            if (isInMosaicStyle) {
                showItemOptions(itemId, position)
            } else {
                showModifyItemDialog(itemId)
            }
        }

        // The item is looked up in ItemsManager's full list and edited in place. Clearing
        // onlineSynchDate before saving marks it for upload, and manageDbUpdate reacts to a saved
        // document that has no onlineSynchDate by showing the not-synched cloud icon.
        override fun onItemQuantityLess(itemId: String) {
            val item = ItemsManager.getAllItems().firstOrNull { it.id == itemId }
            if (item != null) {
                item.onlineSynchDate = null
                // A null quantity counts as 0. When the count lands exactly on 0 (for example 1 →
                // 0), clearDataWhenNoQuantity runs before the save. The row is only rebound, not
                // removed, so the item stays visible until the next rebuild drops it outside the
                // previous-items and wanted-list tabs.
                item.quantity = (item.quantity ?: 0) - 1
                if (item.quantity == 0) {
                    item.clearDataWhenNoQuantity()
                }

                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                updateItemInListView(itemId)
            }

        }

        override fun onItemQuantityMore(itemId: String) {
            val item = ItemsManager.getAllItems().firstOrNull { it.id == itemId }
            if (item != null) {
                item.onlineSynchDate = null
                // When stock comes back from 0, addedDate is reset to now, so a restocked item
                // sorts as newly added. For example, quantity 0 → 1 refreshes the date, while 2 →
                // 3 keeps the original date.
                if (item.quantity == 0) {
                    item.addedDate = DateManager.getCurrentTimestamp()
                }
                item.quantity = (item.quantity ?: 0) + 1

                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                updateItemInListView(itemId)
            }
        }
    }

    /**
     * Holds the five event subscriptions made by initDisposable. onPause and onDetach call
     * clear(), not dispose(). clear() disposes the current subscriptions but still accepts new
     * ones, which lets the next onResume subscribe again.
     */
    private val disposables = CompositeDisposable()
    /**
     * The spinner's ArrayAdapter keeps this exact list as its data, so updateTypeFilter refills it
     * in place. Index 0 always holds the filter label.
     */
    var typeFilter = mutableListOf<String>()

    /**
     * The option's enum name becomes the item id that manageBottomSheetClick later compares
     * against optionId. mutate() gives each icon its own drawable state, so the colour filter does
     * not tint other users of the same drawable resource. The !! throws if a drawable resource
     * cannot be loaded.
     */
    private fun generateBottomSheetItem(
        option: BOTTOMSHEET_OPTIONS,
    ): BottomSheetAdapter.BottomSheetItem {
        val context = requireContext()
        return BottomSheetAdapter.BottomSheetItem(
            option.name,
            when (option) {
                BOTTOMSHEET_OPTIONS.REMOVE_ITEM -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.icon_trash
                )!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.MODIFY_ITEM -> ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.icon_modify
                )!!.mutate().apply {
                    setColorFilter(
                        context.getColor(R.color.colorPrimaryDark),
                        PorterDuff.Mode.SRC_IN
                    )
                }

                BOTTOMSHEET_OPTIONS.SET_ALREADY_OPEN -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_already_open)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }
                BOTTOMSHEET_OPTIONS.REMOVE_ALREADY_OPEN -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_not_already_open)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.SET_TO_EAT -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_to_eat)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }
                BOTTOMSHEET_OPTIONS.REMOVE_TO_EAT -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_not_to_eat)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.SET_WANTED_LIST -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_checklist)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.REMOVE_WANTED_LIST -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_not_checklist)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.SEND_TO_MY_FRIDGE -> ContextCompat.getDrawable(requireContext(), R.drawable.icon_myfridge)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }

                BOTTOMSHEET_OPTIONS.SEND_TO_MY_FREEZER -> ContextCompat.getDrawable(requireContext(), R.drawable.freezer_icon)!!.mutate().apply {
                    setColorFilter(context.getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
                }
            },
            getBottomSheetOptionLabel(option)
        )
    }

    private fun getBottomSheetOptionLabel(option: BOTTOMSHEET_OPTIONS): String {

        return requireContext().getString(option.resId)
    }

    /**
     * Called from onResume and matched by clear() in onPause, so these handlers only run while the
     * fragment is resumed. Calling it twice without a clear in between would handle every event
     * twice.
     */
    private fun initDisposable() {
        disposables.addAll(
            ToolbarManager.getToolbarButtonsListener()
                .subscribe {
                    manageToolbarClick(it)
                },
            BottomSheetDialog.bottomSheetListener
                .subscribe {
                    manageBottomSheetClick(it)
                },
            MainActivity.mainActionsListener
                .subscribe {
                    manageMainActions(it.first, it.second)
                },
            DisplayerManager.fabClickListener
                .subscribe {
                    manageFabClick()
                },
            DatabaseManager.databaseUpdateListener
                .subscribe {
                    manageDbUpdate(it)
                }
        )
    }

    /**
     * Reacts to any saved document whose map has no onlineSynchDate value, whether the key is
     * absent or null. It switches the cloud icon to the red not-synched state, but only when cloud
     * synch is authorised.
     */
    private fun manageDbUpdate(document: Document) {
        val context = requireContext()
        if (
            AppManager.isAuthorizedToSynchData(context)
            && document.toMap()[Item.Companion.KEYS.onlineSynchDate.name] == null
        ) {
            setSynchIncompleteImage()
        }
    }

    /**
     * Only inflates the layout. All view wiring happens in onViewCreated, because the
     * requireView() calls there need the view this method returns.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogManager.logDebug("H frag - onCreateView")
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        LogManager.logDebug("H frag - onDetach")
        disposables.clear()
    }

    /**
     * The order matters here. The adapter is attached to the still-empty itemsShown before any
     * data arrives. The progress dialog is shown before the worker thread in initListWithAllItems
     * starts, and that thread hides it. The category is reset to All every time the view is
     * recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        LogManager.logDebug("H frag - onViewCreated")
        ToolbarManager.showAllButtons()
        DisplayerManager.showFab()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).requestFocus()

        NavbarManager.init(requireView().findViewById(R.id.navbar), navbarListener)

        // post defers the read until after layout, so the navbar's height has been measured. The
        // lambda looks the navbar up again through this.view?, so it does nothing if the view was
        // destroyed in the meantime.
        requireView().findViewById<BottomNavigationView>(R.id.navbar).post {
            this.view?.findViewById<BottomNavigationView>(R.id.navbar)
                ?.height
                ?.let { heightBottomNav ->
                    DisplayerManager.setSnackBarBottomMargin(
                        heightBottomNav
                    )
                }
        }
        isInMosaicStyle = PreferencesManager.isMosaicViewType(requireActivity())
        if (isInMosaicStyle) {
            initMosaicItemRecyclerView()
        } else {
            initSimpleItemRecyclerView()
        }

        requireView().findViewById<SortBarView>(R.id.sortBarView)
            .setListener(sortBarListener)
        requireView().findViewById<SearchBarView>(R.id.searchBarView)
            .setListener(searchBarListener)

        // Resetting the spinner to position 0 is enough to clear the filter, because the spinner
        // listener at position 0 hides this icon and reloads the unfiltered category list.
        requireView().findViewById<ImageView>(R.id.imageView_clearFilter)
            .setOnClickListener {
                requireView().findViewById<Spinner>(R.id.spinner_itemTypes)
                    .setSelection(0)
            }

        DisplayerManager.showProgressDialog(
            getString(R.string.home_fetching_in_progress)
        )
        currentNavCategory =
            ItemsManager.NAV_CATEGORIES.All

        //banner ad init
        val adRequest = AdRequest.Builder().build()
        requireView().findViewById<AdView>(R.id.adView_banner)
            .loadAd(adRequest)

        requireView().findViewById<AdView>(R.id.adView_banner).adListener = object : AdListener() {
        }
        // Returns immediately. The items are read on a worker thread, and the list appears later
        // in runInitListDone on the UI thread.
        initListWithAllItems()
        ProcessManager.initBackgroundLimitDateChecking(requireActivity())

        AdManager.initAds(requireContext())
    }

    /**
     * Runs on the UI thread through the activity, so it can be called from a synch callback, and
     * it does nothing when the fragment has no activity. The two fades start each other when they
     * end, which makes a loop of one second fading in and one second fading out (a two-second
     * cycle). The loop runs until setSynchDoneImage or setSynchIncompleteImage stops it.
     */
    private fun startSmoothCloudImageAnim(uploadIcon: Boolean) {
        activity?.runOnUiThread {

            var drawable : Drawable? = null

            if(uploadIcon) {
                drawable = requireContext().getDrawable(R.drawable.icon_upload)
                drawable?.setColorFilter(
                        requireContext().getColor(R.color.colorPrimaryDark),
                        PorterDuff.Mode.SRC_IN
                )
            } else {
                drawable = requireContext().getDrawable(R.drawable.icon_download)
                drawable?.setColorFilter(
                    requireContext().getColor(R.color.colorPrimaryDark),
                    PorterDuff.Mode.SRC_IN
                )
            }

            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                .setImageDrawable(drawable)

            val alphaAnimationUp = AlphaAnimation(0f,1f)
            alphaAnimationUp.duration = 1000
            val alphaAnimationDown = AlphaAnimation(1f,0f)
            alphaAnimationDown.duration = 1000

            alphaAnimationUp.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }
                override fun onAnimationEnd(animation: Animation?) {
                    requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                            .startAnimation(alphaAnimationDown)
                }
                override fun onAnimationRepeat(animation: Animation?) {

                }
            })

            alphaAnimationDown.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }
                override fun onAnimationEnd(animation: Animation?) {
                    requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                            .startAnimation(alphaAnimationUp)
                }
                override fun onAnimationRepeat(animation: Animation?) {

                }
            })

            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                .startAnimation(alphaAnimationUp)
        }

    }
    /**
     * The listener is removed before clearAnimation because clearing a running animation fires its
     * end callback. Without removing it first, that callback would start the opposite fade and
     * restart the loop. Alpha is then set back to 1 so the final icon shows fully.
     */
    private fun setSynchDoneImage() {
        activity?.runOnUiThread {
            val doneIcon = requireContext().getDrawable(R.drawable.icon_synch_done)
            doneIcon?.setColorFilter(requireContext()
                    .getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN)

            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                    .setImageDrawable(doneIcon)
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                    .animation?.setAnimationListener(null)
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage).clearAnimation()
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage).alpha = 1f
        }
    }

    /**
     * Uses the same stop sequence as setSynchDoneImage (drop the listener, clear the animation,
     * reset alpha) but shows the red not-synched icon. It is used for synch failures and for local
     * edits that are still waiting to upload.
     */
    private fun setSynchIncompleteImage() {

        activity?.runOnUiThread {
            val cloudImageIcon = requireContext().getDrawable(R.drawable.icon_not_synch)
            cloudImageIcon?.setColorFilter(
                requireContext().getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN
            )
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                .setImageDrawable(cloudImageIcon)
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage)
                .animation?.setAnimationListener(null)
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage).clearAnimation()
            requireView().findViewById<ImageView>(R.id.imageView_cloudImage).alpha = 1f
        }
    }

    private fun initListWithAllItems() {
        // The worker thread fills ItemsManager from the database and collects items near their end
        // date, using the weeks-left preference as the window. It then queues runInitListDone on
        // the UI thread and hides the progress dialog straight away, without waiting for that
        // queued work to run.
        thread {
            ItemsManager.initLocalItemsWithDb()
            val itemsReachingLimit = ItemsManager.checkEndDateLimit(
                PreferencesManager.getWeeksTimeLeftPref(requireContext())
            )
            activity?.runOnUiThread {
                runInitListDone(itemsReachingLimit)
            }
            DisplayerManager.hideProgressDialog()
        }
    }

    /**
     * If the fragment is no longer visible when the load finishes, nothing is shown, no synch
     * starts and isInitDone stays false.
     */
    private fun runInitListDone(itemsReachingLimit: List<Item>) {
        //callback running on main thread
        if (!isVisible) return

        if (itemsReachingLimit.isNotEmpty()) {
            showItemsReachingLimitDialog(itemsReachingLimit)
        }

        requireView().findViewById<ProgressBar>(R.id.progressBar)
            ?.apply {
                visibility = View.GONE
            }

        // goToTop is false so the first display does not force a scroll. The spinner is built only
        // after the load because updateTypeFilter reads the types from ItemsManager's items.
        showItemsInListView(ItemsManager.getAllItems(), false)
        initItemTypesSpinner()
        // The synch job starts here for the first time. Setting isInitDone afterwards lets later
        // onResume calls restart it.
        startCloudSynch()
        isInitDone = true
    }

    private fun startCloudSynch() {

        // Download start and upload start each begin the pulsing cloud icon with their own arrow.
        // Each done or fail callback stops the pulse on a green done icon or a red not-synched
        // icon.
        val cloudListener = object : FirestoreManager.FirestoreListener {
            override fun onDownloadStart() {
                startSmoothCloudImageAnim(false)
            }

            // Merges the download into ItemsManager's list but leaves itemsShown as it is, apart
            // from rebinding rows that already exist. Any removal or new item therefore sets
            // reloadNeeded, and a snackbar offers to reselect the all-items tab so the list is
            // rebuilt.
            override fun onDownloadDone(
                removedItemsId: List<String>,
                newItemsDownloaded: List<Item>,
                newItemImagesDownloaded: List<ItemImage>,
            ) {
                LogManager.logDebug(
                    "CLOUD DOWNLOAD : total update:" + newItemsDownloaded.size
                )

                var reloadNeeded = false

                // The check runs before removeAll so it can tell whether any removed id was
                // actually held in memory. For example, removedItemsId ["a"] with items a and b in
                // memory sets reloadNeeded, and afterwards only b remains. The row for a stays on
                // screen until the list is reloaded.
                if (
                    ItemsManager.getAllItems().isNotEmpty()
                    && removedItemsId.isNotEmpty()
                ) {
                    val isSomeToRemove = ItemsManager.getAllItems().any {
                        removedItemsId.contains(it.id)
                    }
                    if (isSomeToRemove) {
                        reloadNeeded = true
                    }
                }

                ItemsManager.getAllItems().removeAll {
                    removedItemsId.contains(it.id)
                }

                // Unknown ids are appended to ItemsManager only. Known ids are overwritten in
                // place through copy, get a downloaded image when one has the same id, and have
                // their row rebound. For new items, the image list is not consulted.
                newItemsDownloaded.forEach { item ->
                    val itemInMemory =
                        ItemsManager.getAllItems().firstOrNull { it.id == item.id }

                    if (itemInMemory == null) {
                        ItemsManager.getAllItems().add(item)
                        reloadNeeded = true
                    } else {
                        itemInMemory.copy(item)

                        val image = newItemImagesDownloaded.firstOrNull { it.id == itemInMemory.id }
                        if (image != null) {
                            itemInMemory.itemImage = image
                        }
                        updateItemInListView(item.id)
                    }
                }
                if (reloadNeeded) {
                    //refresh needed
                    val refreshText = getString(R.string.cloud_refresh)

                    val clickListener =
                        View.OnClickListener { v ->
                            requireView().findViewById<BottomNavigationView>(R.id.navbar).selectedItemId =
                                R.id.action_toAllItems
                        }
                    DisplayerManager.showSnack(
                        getString(R.string.cloud_new_items_refresh_to_show),
                        5000,
                        Pair(
                            clickListener,
                            refreshText
                        )
                    )
                }

                setSynchDoneImage()

                // The synch ad counter only advances when the download actually changed something
                // (removals, items or images), and an upload only counts when at least one item
                // went up.
                if (
                    removedItemsId.isNotEmpty()
                    || newItemsDownloaded.isNotEmpty()
                    || newItemImagesDownloaded.isNotEmpty()
                ) {
                    AdManager.manageAndShowCloudSynchCounterAd(
                        requireActivity(), AdManager.Companion.CloudSynchAdManagement.Increment
                    )
                }
            }

            override fun onUploadStart() {
                startSmoothCloudImageAnim(true)
            }

            override fun onUploadDone(itemNumber: Int) {
                if (itemNumber > 0) {
                    AdManager.manageAndShowCloudSynchCounterAd(
                        requireActivity(),
                        AdManager.Companion.CloudSynchAdManagement.Increment
                    )
                }
                setSynchDoneImage()
            }

            override fun onFail(errorMsg: String) {
                setSynchIncompleteImage()
            }
        }

        if (AppManager.isAuthorizedToSynchData(requireContext())) {
            // The job only starts when synch is authorised.
            FirestoreManager.getInstance().startCloudSynchJob(
                requireActivity(), cloudListener, FirestoreManager.INTERVAL_SEC_BETWEEN_SYNCH
            )
        }
    }

    /**
     * Items without an end date are skipped. Each kept item adds a line of the form "  - <type>
     * <label> (<date> <N><day abbreviation>)", where N is DateManager's day count from now to the
     * end date. For example, N = 3 ends the line with "3" followed by the day abbreviation.
     */
    private fun showItemsReachingLimitDialog(items: List<Item>) {

        val rec = StringBuilder()

        items.forEach {
            it.endDate?.let { date ->
                rec.append("\n  - ")
                rec.append("${it.type} ${it.label}")
                rec.append(
                    " (${DateManager.getSimpleStringDateFromTimestamp(date)} " +
                            "${
                                DateManager.getDaysNumberBetweenDates(
                                    System.currentTimeMillis(), date
                                )
                            }${requireContext().getString(R.string.day_abreviation)})"
                )
            }
        }

        // The decline label is empty and the accept label is "OK". Accepting logs the analytics
        // event and then tries to show the limit interstitial.
        val dialog = DialogManager.getTextDialog(
                requireContext(),
                getString(R.string.dialog_limit_reached_title),
                "${resources.getString(R.string.dialog_limit_reached_phrase1)}" +
                        "\n$rec\n" +
                        "\n${resources.getString(R.string.dialog_limit_reached_conclusion)}",
                object : DialogManager.QuestionDialogListener {

                    override fun onAccept() {
                        FirebaseAnalytics.getInstance(requireContext())
                                .logEvent(ProcessManager.FirebaseEvents.itemLimitDateDialogDone.name, null)
                        showLimitReachInterAd()
                    }

                    override fun onRefuse() {
                    }
                },
                "",
                "OK"
        )

        dialog.show()
    }

    /**
     * Polls for the interstitial every 500 ms. Tries 0 to 5 each check for the ad, and try 6 gives
     * up and hides the progress dialog, so it waits about three seconds at most. The progress
     * dialog is shown only on the first miss. Once the ad is shown, dismissal or a failure to show
     * loads a fresh one for next time.
     */
    private fun showLimitReachInterAd(tryNumber: Int = 0) {

        if (tryNumber >= 6) {
            DisplayerManager.hideProgressDialog()
            return
        }

        if (AdManager.limitDialogAd == null) {
            if (tryNumber == 0) {
                DisplayerManager.showProgressDialog()
            }
            Handler().postDelayed(
                { showLimitReachInterAd(tryNumber + 1) }, 500L
            )
        } else {
            DisplayerManager.hideProgressDialog()
            AdManager.limitDialogAd?.fullScreenContentCallback =
                    object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            AdManager.initLimitDialogAd(requireContext())
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            // Called when fullscreen content failed to show.
                            AdManager.initLimitDialogAd(requireContext())
                        }

                        override fun onAdShowedFullScreenContent() {
                        }
                    }
            AdManager.limitDialogAd?.show(requireActivity())
        }
    }

    /**
     * The payload type depends on the action. showLimitDialog must carry a List of item ids and
     * itemReception a JSON string, and a payload of any other type throws ClassCastException at
     * the cast.
     */
    private fun manageMainActions(actionType: MainActivity.MAIN_ACTIONS, data: Any?) {

        when (actionType) {
            MainActivity.MAIN_ACTIONS.backPress -> manageBackPress()
            MainActivity.MAIN_ACTIONS.clearAllItems -> clearAllItemsActionRequest()
            MainActivity.MAIN_ACTIONS.showLimitDialog -> {
                @Suppress("UNCHECKED_CAST")
                manageActionShowLimitItems(
                    (data as List<String>).toList()
                )
            }
            MainActivity.MAIN_ACTIONS.showToEatSection -> {
                requireView().findViewById<BottomNavigationView>(R.id.navbar).selectedItemId =
                    R.id.action_toEatList
            }
            MainActivity.MAIN_ACTIONS.itemReception -> {
                manageItemReception(data as String)
            }
            MainActivity.MAIN_ACTIONS.errorDbOpening -> {
                FirebaseAnalytics.getInstance(requireContext())
                        .logEvent(ProcessManager.FirebaseEvents.dbErrorOpening.name, null)
                DialogManager.getTextDialog(
                        context = requireContext(),
                        title = requireContext().getString(R.string.error_db_compromised_title),
                        explanation = requireContext().getString(
                            R.string.error_db_compromised_content
                        ),
                        declineOptionLabel = "", acceptOptionLabel = "Ok"
                     ).show()
            }
            else -> {}
        }
    }

    /**
     * Defers the import by 200 ms. runManageItemReception keeps re-posting it until the initial
     * load has produced items or has finished, so an item received during launch is not merged
     * into an empty cache.
     */
    private fun manageItemReception(jsonString: String) {
        Handler().postDelayed(
            {
                runManageItemReception(jsonString)
            },
            200L
        )
    }

    /**
     * The first check stops waiting once isInitDone is true, so an import into a store that is
     * genuinely empty still goes through. The all-items tab is selected before rows are inserted,
     * so the inserted positions belong to that list.
     */
    private fun runManageItemReception(jsonString: String) {

        if (ItemsManager.getAllItems().isEmpty() && !isInitDone) {
            manageItemReception(jsonString)
            return
        }
        requireView().findViewById<BottomNavigationView>(R.id.navbar).selectedItemId =
            R.id.action_toAllItems

        val importData = Gson().fromJson(
                jsonString, JsonDataParser::class.java
        )
        //save item images first
        importData?.itemImagesExport?.forEach {
            DatabaseManager.getInstance().createAndSaveDocument(
                ItemImage(it).map
            )
        }
        // A new item is stamped as added now, marked unsynched, taken off the wanted list and
        // given no end date. It is then saved and put at the top of both lists. A known item is
        // marked unsynched and gets the imported quantity added. If it had been at 0 it was
        // hidden, so it is reinserted at the top (0 + 3 → 3). Otherwise its row is rebound and
        // scrolled to (2 + 3 → 5).
        importData?.items?.forEach { importedItem ->
            var itemInMemory = ItemsManager.getAllItems().firstOrNull { it.id == importedItem.id }

            if (itemInMemory == null) {
                importedItem.addedDate = System.currentTimeMillis()
                importedItem.onlineSynchDate = null
                importedItem.isInWantedList = false
                importedItem.endDate = null

                importedItem.saveInDb()
                ItemsManager.getAllItems().add(importedItem)
                itemsShown.add(0, importedItem)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemInserted(0)
                DisplayerManager.showLongSnack(
                    importedItem.typeAndLabelString + " " + getString(R.string.added)
                )
            } else {
                itemInMemory.onlineSynchDate = null
                if (itemInMemory.quantity == 0) {
                    itemInMemory.quantity =
                        (itemInMemory.quantity ?: 0) + (importedItem.quantity ?: 0)
                    itemInMemory.addedDate = System.currentTimeMillis()
                    itemsShown.add(0, itemInMemory)
                    activity?.runOnUiThread {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                            .adapter?.notifyItemInserted(0)
                    }
                } else {
                    itemInMemory.quantity =
                        (itemInMemory.quantity ?: 0) + (importedItem.quantity ?: 0)
                    val position = updateItemInListView(itemInMemory.id)
                    activity?.runOnUiThread {
                        scrollToPosition(position)
                    }
                }

                itemInMemory.saveInDb()
                DisplayerManager.showLongSnack(
                    importedItem.typeAndLabelString + " " + getString(R.string.modified)
                )
            }
        }
    }

    /**
     * The cast to LinearLayoutManager also works in mosaic mode, because GridLayoutManager extends
     * it.
     */
    private fun scrollToPosition(position: Int) {
        val layoutManager =
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager?
        layoutManager?.scrollToPositionWithOffset(position, 0)
    }

    /**
     * Returns the item's position in itemsShown, or -1 when it is not shown, in which case nothing
     * is rebound. The notify call is queued on the UI thread, so this may be called from callbacks
     * on other threads.
     */
    fun updateItemInListView(itemId: String?): Int {
        val position = itemsShown.indexOfFirst { it.id == itemId }
        if (position != -1) {
            activity?.runOnUiThread {
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(position)
            }
        }
        return position
    }

    private fun manageActionShowLimitItems(itemsEndingDateIds: List<String>) {

        Handler().postDelayed(
            { runManageActionShowLimitItems(itemsEndingDateIds) }, 200L
        )
    }

    /**
     * Unlike runManageItemReception, this does not check isInitDone. It re-posts itself every 200
     * ms for as long as ItemsManager holds no items. Once items exist, it switches to the to-eat
     * tab and shows the limit dialog only for the ids that match loaded items.
     */
    private fun runManageActionShowLimitItems(itemsEndingDateIds: List<String>) {
        if (ItemsManager.getAllItems().isEmpty()) {
            manageActionShowLimitItems(itemsEndingDateIds)
        } else {
            requireView().findViewById<BottomNavigationView>(R.id.navbar).selectedItemId =
                R.id.action_toEatList
            if (itemsEndingDateIds.isNotEmpty()) {
                ItemsManager
                        .getAllItems()
                        .filter { itemsEndingDateIds.contains(it.id) }
                        .let { itemsList ->
                            if (itemsList.isNotEmpty()) {
                                showItemsReachingLimitDialog(itemsList)
                            }
                        }
            }
        }
    }

    /**
     * The ad callback is installed before the confirmation dialog opens. On accept, a loaded ad is
     * shown and the clear runs after the ad is dismissed or fails to show, and the ad is then
     * reloaded. With no ad loaded, the clear runs at once.
     */
    private fun clearAllItemsActionRequest() {
        AdManager.removeAllItemAd?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        clearAllItems()
                        Log.d("DLOG", "Ad was dismissed.")
                        AdManager.initRemoveAllItemsAd(requireContext())
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        Log.d("DLOG", "Ad failed to show.")
                        clearAllItems()
                        AdManager.initRemoveAllItemsAd(requireContext())
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        Log.d("DLOG", "Ad showed fullscreen content.")
                    }
                }

        val title = getString(R.string.dialog_remove_all_items_title)
        val message =
            "${getString(R.string.dialog_remove_all_items_phrase1)}" +
                    "\n\n${getString(R.string.dialog_remove_all_items_conclusion)}"
        val dialogListener = object : DialogManager.QuestionDialogListener {
            override fun onAccept() {
                if (AdManager.removeAllItemAd != null) {
                    AdManager.removeAllItemAd?.show(requireActivity())
                } else {
                    clearAllItems()
                }
            }

            override fun onRefuse() {}
        }

        val dialog = DialogManager.getTextDialog(
            requireContext(), title, message, dialogListener
        )
        dialog.show()
    }

    private fun clearAllItemsFromDb() {
        // The database wipe runs off the main thread. The in-memory cache is cleared on the same
        // thread, and the shown list on the UI thread just before notifyDataSetChanged.
        thread {
            DatabaseManager.getInstance().clearDatabase(requireContext())
            ItemsManager.getAllItems().clear()

            // apply() writes the preference change asynchronously, so this thread does not wait
            // for the disk write.
            PreferencesManager.getSharedPref(requireContext())
                .edit()
                .apply {
                    putLong(
                        PreferencesManager.LAST_DOWNLOAD_SYNCH_DATE_ALIAS,
                        PreferencesManager.LAST_DOWNLOAD_SYNCH_DATE_DEFAULT_VALUE
                    )
                    apply()
                }

            activity?.runOnUiThread {
                itemsShown.clear()
                runClearAllItemsDone()
            }
        }
    }

    /**
     * Runs on the UI thread after itemsShown was emptied. It refreshes the whole adapter and the
     * counter, and closes the progress dialog that clearAllItems opened.
     */
    private fun runClearAllItemsDone() {

        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyDataSetChanged()
        updateItemNumberText()

        DisplayerManager.showLongSnack(
            getString(R.string.home_all_items_removed)
        )
        DisplayerManager.hideProgressDialog()
    }

    private fun clearAllItems() {
        DisplayerManager.showProgressDialog()
        //remove from cloud
        if (AppManager.isAuthorizedToSynchData(requireContext())) {

            // One id is taken per item from its image's idWithTableName, with an empty string when
            // the item has no image. The result has exactly as many entries as there are items.
            val itemCloudIds: List<String> = ItemsManager.getAllItems().map { item ->
                item.itemImage?.let {
                    it.getIdWithTableName()
                } ?: ""
            }
            // The local wipe waits for indicateDocumentAsDeleted. It receives ItemsManager's list
            // before anything is cleared, and both its success and failure callbacks go on to
            // clearAllItemsFromDb, so a cloud failure never blocks clearing the local data.
            FirestoreManager.getInstance().deleteDocuments(requireContext(), itemCloudIds)

            val uploadListener = object : FirestoreManager.FirestoreUploadListener {
                override fun onUploadDone(
                    totalUpdate: Int,
                    totalSuccess: Int,
                    totalFail: Int
                ) {
                    clearAllItemsFromDb()
                }

                override fun onFail(errorMsg: String) {
                    clearAllItemsFromDb()
                }
            }

            FirestoreManager.getInstance().indicateDocumentAsDeleted(
                requireContext(),
                uploadListener,
                ItemsManager.getAllItems(),
                System.currentTimeMillis()
            )
        } else { // no cloud
            clearAllItemsFromDb()
        }
    }

    /**
     * The position is taken before the item leaves itemsShown, since looking it up afterwards
     * would give -1. The item is removed from the database, the cache and the shown list, in that
     * order. When the item is null, nothing is removed and the snackbar text starts with "null".
     */
    private fun removeOneItemFromDb(item: Item?) {
        val position = itemsShown.indexOfFirst { it.id == item?.id }
        item?.removeFromDatabase()
        ItemsManager.getAllItems().remove(item)
        itemsShown.remove(item)
        activity?.runOnUiThread {
            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.notifyItemRemoved(
                position
            )
        }
        updateItemNumberText()
        DisplayerManager.showLongSnack(
            (item?.typeAndLabelString ?: "null") + " " + getString(R.string.home_removed_from_app)
        )
    }

    /**
     * Follows the same cloud-first pattern as clearAllItems, for one item. When synch is
     * authorised but item is null, indicateDocumentAsDeleted is not called, so removeOneItemFromDb
     * is not reached either.
     */
    private fun removeOneItemFromCloudAndDb(item: Item?) {
        if (AppManager.isAuthorizedToSynchData(requireContext())) {
            FirestoreManager.getInstance().deleteDocuments(
                requireContext(),
                listOf(item?.itemImage?.getIdWithTableName() ?: "")
            )
            val onlineDeleteIndicatorListener = object : FirestoreManager.FirestoreUploadListener {
                override fun onFail(errorMsg: String) {
                    removeOneItemFromDb(item)
                }

                override fun onUploadDone(
                    totalUpdate: Int,
                    totalSuccess: Int,
                    totalFail: Int
                ) {
                    removeOneItemFromDb(item)
                }
            }

            item?.let {
                FirestoreManager.getInstance().indicateDocumentAsDeleted(
                    requireContext(),
                    onlineDeleteIndicatorListener,
                    listOf(it),
                    System.currentTimeMillis()
                )
            }
        } else {
            removeOneItemFromDb(item)
        }
    }

    /**
     * Returns early when ClickManager.isClickValid() is false. The dialog variable is declared
     * before the listener so the listener can dismiss the dialog, which is only created
     * afterwards.
     */
    private fun manageFabClick() {

        if (!ClickManager.isClickValid()) {
            return
        }

        AdManager.manageAndShowCloudSynchCounterAd(
            requireActivity(), AdManager.Companion.CloudSynchAdManagement.DisplayTest
        )

        var dialog: AlertDialog? = null

        val listener = object : ItemAdditionOrModificationDialog.ItemAdditionListener {
            // The document is saved first in every branch. In an edit, a stored item at quantity 0
            // was hidden from the list, so after copying it is reinserted at the top. Any other
            // edit copies into the cached item, takes the new image only if one was given, and
            // rebinds the row. A creation goes to the top of both lists and refreshes the
            // spinner's type list.
            override fun onValidation(item: Item, isCreation: Boolean) {
                LogManager.logDebug("onValidation")
                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                if (!isCreation) {
                    val currentItem = ItemsManager.getAllItems().firstOrNull { it.id == item.id }
                    if (currentItem != null && currentItem.quantity == 0) {
                        currentItem.copy(item)
                        itemsShown.add(0, currentItem)
                        activity?.runOnUiThread {
                            onItemRestoredDone(item)
                        }
                    } else {
                        currentItem?.copy(item)
                        item.itemImage?.let {
                            currentItem?.itemImage = it
                        }
                        updateItemInListView(item.id)
                        DisplayerManager.showShortSnack(
                            item.typeAndLabelString + " " + getString(R.string.modified)
                        )
                    }
                } else {
                    itemsShown.add(0, item)

                    ItemsManager.getAllItems().add(item)
                    updateTypeFilter()

                    activity?.runOnUiThread {
                        onItemAddedDone(item)
                    }
                }

                // Whatever branch ran, a non-empty list hides the empty-category message. The temp
                // folder is cleared and the dialog closed only after the data has been saved.
                if (itemsShown.isNotEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.container_emptyMessage)
                            .visibility = View.GONE
                }

                DataManager.clearTempFolder(requireContext())
                dialog?.dismiss()
                AdManager.manageAndShowModifCounterAd(requireActivity())
            }
        }

        dialog = ItemAdditionOrModificationDialog(requireContext(), listener, activity)
        dialog.show()
    }

    /**
     * Also hides the tutorial view, which showItemsInListView shows only while the store is empty
     * on the All tab. The first added item is exactly the case where that view is still on screen.
     */
    private fun onItemAddedDone(item: Item) {
        requireView().findViewById<ScrollView>(R.id.scrollView_tutoView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemInserted(0)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        DisplayerManager.showShortSnack(
            item.label + " " + getString(R.string.added_into) + " " + item.type
        )
        updateItemNumberText()
    }

    /**
     * Same as onItemAddedDone except for the tutorial view. A restored item already existed, so
     * the store was not empty and the tutorial cannot be showing.
     */
    private fun onItemRestoredDone(item: Item) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemInserted(0)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        DisplayerManager.showShortSnack(
            item.label + " " + getString(R.string.added_into) + " " + item.type
        )
        updateItemNumberText()
    }

    private fun manageBackPress() {
        if (firstBackDone) {
            activity?.finish()
        } else {
            DisplayerManager.showShortSnack(getString(R.string.home_to_leave_repress_back))
            firstBackDone = true
        }
    }

    private fun initItemTypesSpinner() {

        // Position 0 removes the type filter and hides the clear icon. Any other position filters
        // the current category by the selected type. The sort bar is asked afterwards, so any
        // order it applies works on the filtered list.
        val listener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedValue =
                    requireView().findViewById<Spinner>(R.id.spinner_itemTypes).getItemAtPosition(
                        position
                    ).toString()
                if (position == 0) { //0 is for filter label
                    requireView().findViewById<ImageView>(R.id.imageView_clearFilter)
                        .visibility = View.GONE
                    showItemsInListView(ItemsManager.getAllItemsByCategory(currentNavCategory))
                } else {
                    requireView().findViewById<ImageView>(R.id.imageView_clearFilter)
                        .visibility = View.VISIBLE
                    showItemsInListView(
                        ItemsManager.filterItemsByType(
                            selectedValue, ItemsManager.getAllItemsByCategory(
                                currentNavCategory
                            )
                        )
                    )
                }
                requireView().findViewById<SortBarView>(R.id.sortBarView).requestCurrentOrderCallback()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The listener is attached before the adapter, and updateTypeFilter fills typeFilter
        // before the ArrayAdapter wraps it, so the spinner starts with the label followed by every
        // known type.
        requireView().findViewById<Spinner>(R.id.spinner_itemTypes).onItemSelectedListener = listener

        updateTypeFilter()
        val adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, typeFilter
        )
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout_custom)
        requireView().findViewById<Spinner>(R.id.spinner_itemTypes).adapter = adapter
    }

    /**
     * The label must stay at index 0, because every `position == 0` / `!= 0` check in the search,
     * spinner and filter code relies on it.
     */
    private fun updateTypeFilter() {
        typeFilter.clear()
        typeFilter.add(getString(R.string.filter_label))
        typeFilter.addAll(ItemsManager.getAllItemTypes())
    }

    /**
     * Both recycler setups share itemsShown and itemListViewListener and only differ in adapter
     * and layout manager. The position argument keeps the scroll place when the style changes. The
     * mosaic setup uses a three-column grid.
     */
    private fun initSimpleItemRecyclerView(position: Int = 0) {

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = ItemListViewAdapter(
                activity, itemsShown, itemListViewListener
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(position)
    }

    private fun initMosaicItemRecyclerView(position: Int = 0) {

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            ItemMosaicListViewAdapter(activity, itemsShown, itemListViewListener)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(position)
    }

    /**
     * Modify always comes first and Remove always comes last. The send options depend on which app
     * package is running. For "open" and "to eat", the remove option appears when the flag is set,
     * and the set option appears only when quantity is above 0. The wanted-list toggle is always
     * offered. For example, quantity 0 with no flags gives Modify, the send options, Set wanted
     * list and Remove.
     */
    private fun generateBottomSheetActions(itemId: String): MutableList<BottomSheetAdapter.BottomSheetItem> {

        val bsDialogItems = mutableListOf<BottomSheetAdapter.BottomSheetItem>()

        bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.MODIFY_ITEM))

        val packageName = requireContext().packageName

        if (packageName == getString(R.string.my_fridge_package)) {
            bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FREEZER))
        } else if (packageName == getString(R.string.my_freezer_package)) {
            bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FRIDGE))
        } else if (packageName == getString(R.string.my_pantry_package)) {
            bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FRIDGE))
            bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FREEZER))
        }

        val currentItem = itemsShown.firstOrNull { it.id == itemId }

        currentItem?.let {
            if(it.isOpen == true) {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.REMOVE_ALREADY_OPEN))
            } else if((it.quantity?:0) > 0) {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SET_ALREADY_OPEN))
            }

            if(it.isToEat == true) {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.REMOVE_TO_EAT))
            } else if((it.quantity?:0) > 0) {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SET_TO_EAT))
            }

            if(it.isInWantedList == true) {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.REMOVE_WANTED_LIST))
            } else {
                bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.SET_WANTED_LIST))
            }
        }


        bsDialogItems.add(generateBottomSheetItem(BOTTOMSHEET_OPTIONS.REMOVE_ITEM))

        return bsDialogItems
    }

    private fun manageFabOptions(action: String) {
    }

    /**
     * The cloud button opens the connection dialog, telling it whether a user is already signed
     * in. The store button opens the developer page URL with ACTION_VIEW.
     */
    private fun manageToolbarClick(itemId: ToolbarManager.ITEMS) {

        when (itemId) {

            ToolbarManager.ITEMS.CLOUD -> {
                FirebaseAnalytics.getInstance(requireContext()).logEvent(
                    ProcessManager.FirebaseEvents.cloud_click.name, null
                )
                val auth = Firebase.auth
                // The holder lets the listener dismiss the dialog, which is created after the
                // listener.
                val dialog = Ref.ObjectRef<AlertDialog?>()
                val listener = CloudConnectionListener(dialog, this)

                dialog.element = CloudConnectionDialog(
                    requireContext(), listener, auth.currentUser != null, requireActivity()
                )

                dialog.element?.show()
            }

            ToolbarManager.ITEMS.PLAY_STORE -> {
                FirebaseAnalytics.getInstance(requireContext()).logEvent(
                    ProcessManager.FirebaseEvents.show_other_apps_market_toolbar.name, null
                )
                val uri = Uri.parse(AppManager.DEVELOPPER_PLAY_STORE_URL)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }

            ToolbarManager.ITEMS.LIST_STYLE -> {
                // The preference is saved before the cast. Pressing list style while already in
                // list mode makes the GridLayoutManager cast fail, so the catch leaves the view
                // unchanged. Mosaic style casts to LinearLayoutManager, which succeeds in both
                // modes because a grid is a LinearLayoutManager.
                isInMosaicStyle = false
                PreferencesManager.saveListViewType(requireActivity(), isInMosaicStyle)

                try {
                    val currentPosition = (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as GridLayoutManager)
                            .findFirstCompletelyVisibleItemPosition()
                    initSimpleItemRecyclerView(currentPosition)
                } catch (e: Exception) {
                    LogManager.logDebug("error rendering list view")
                }
            }

            ToolbarManager.ITEMS.MOSAIC_STYLE -> {
                isInMosaicStyle = true
                PreferencesManager.saveListViewType(requireActivity(), isInMosaicStyle)

                try {
                    val currentPosition = (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager)
                            .findFirstCompletelyVisibleItemPosition()
                    initMosaicItemRecyclerView(currentPosition)
                } catch (e: Exception) {
                    LogManager.logDebug("error rendering list view")
                }
            }

            else -> {
            }
        }

    }

    /**
     * Logs the creation or connection event, then turns cloud on and stores a collection id built
     * from the user's uid. Only a new account clears the items' online synch data. The synch job
     * is then started and the cloud icon shown.
     */
    fun manageCloudConnection(isConnectionCreation: Boolean, user: FirebaseUser) {

        if (isConnectionCreation) {
            FirebaseAnalytics.getInstance(requireContext())
                    .logEvent(ProcessManager.FirebaseEvents.cloudAccountCreation.name, null)
        } else {
            FirebaseAnalytics.getInstance(requireContext())
                    .logEvent(ProcessManager.FirebaseEvents.cloudAccountConnection.name, null)
        }

        DisplayerManager.showLongSnack(getString(R.string.cloud_connected))
        PreferencesManager.setCloudActivation(requireContext(), true)
        PreferencesManager.resetCloudIdAndLastSynchDate(
            requireContext(), FirestoreManager.getInstance().createUserCollectionId(
                requireContext(), user.uid
            )
        )

        if (isConnectionCreation) {
            ItemsManager.clearOnlineSynchData()
        }

        startCloudSynch()
        requireView().findViewById<ImageView>(R.id.imageView_cloudImage).visibility = View.VISIBLE
    }

    /**
     * Turns cloud synch off in preferences, stops the running job and hides the cloud icon. This
     * undoes the steps of manageCloudConnection.
     */
    fun manageCloudDisconnection() {
        DisplayerManager.showLongSnack(getString(R.string.cloud_disconnected))
        PreferencesManager.setCloudActivation(requireContext(), false)
        FirestoreManager.getInstance().stopCloudSynch()
        requireView().findViewById<ImageView>(R.id.imageView_cloudImage).visibility = View.GONE
    }

    /**
     * optionId is matched against the enum names that generateBottomSheetItem used as ids. After
     * any option, even Remove (which still waits for confirmation) or an unknown one, the row is
     * rebound. It is not removed, so an item whose flag change takes it out of the current tab
     * stays visible until the next rebuild.
     */
    private fun manageBottomSheetClick(callbackData: BottomSheetDialog.BottomSheetCallbackData) {

        if (callbackData.itemId == "fab") {
            manageFabOptions(callbackData.optionId)
            return
        }

        val id = callbackData.itemId

        when (callbackData.optionId) {
            BOTTOMSHEET_OPTIONS.REMOVE_ITEM.name -> {
                removeItemRequest(id)
            }

            BOTTOMSHEET_OPTIONS.SEND_TO_MY_FREEZER.name -> {
                sendItemToAnotherApp(id, ProcessManager.SendItemApp.myFreezer)
            }

            BOTTOMSHEET_OPTIONS.SEND_TO_MY_FRIDGE.name -> {
                sendItemToAnotherApp(id, ProcessManager.SendItemApp.myFridge)
            }

            BOTTOMSHEET_OPTIONS.MODIFY_ITEM.name -> {
                showModifyItemDialog(id)
            }

            BOTTOMSHEET_OPTIONS.SET_WANTED_LIST.name -> {
                ItemsManager.setToWantedListByItemId(requireContext(), id, true)
            }
            BOTTOMSHEET_OPTIONS.SET_TO_EAT.name -> {
                ItemsManager.setToEatByItemId(requireContext(),id, true)
            }
            BOTTOMSHEET_OPTIONS.SET_ALREADY_OPEN.name -> {
                ItemsManager.setToAlreadyOpenByItemId(requireContext(),id, true)
            }
            BOTTOMSHEET_OPTIONS.REMOVE_WANTED_LIST.name -> {
                ItemsManager.setToWantedListByItemId(requireContext(),id, false)
            }
            BOTTOMSHEET_OPTIONS.REMOVE_TO_EAT.name -> {
                ItemsManager.setToEatByItemId(requireContext(),id, false)
            }
            BOTTOMSHEET_OPTIONS.REMOVE_ALREADY_OPEN.name -> {
                ItemsManager.setToAlreadyOpenByItemId(requireContext(),id, false)
            }
        }
        updateItemInListView(id)
    }

    /**
     * The item is read from itemsShown. For myPantry, destinationText is empty because no
     * bottom-sheet option targets it.
     */
    private fun sendItemToAnotherApp(id: String, otherApp: ProcessManager.SendItemApp) {

        val packageName = when (otherApp) {
            ProcessManager.SendItemApp.myFridge -> {
                getString(R.string.my_fridge_package)
            }
            ProcessManager.SendItemApp.myFreezer -> {
                getString(R.string.my_freezer_package)
            }
            ProcessManager.SendItemApp.myPantry -> {
                getString(R.string.my_pantry_package)
            }
        }

        // The target app's installed check runs before the item lookup. When it fails, a snackbar
        // with a link to the store is shown and nothing is sent.
        if (!SystemInteractionManager.isPackageInstalled(
                requireContext(), packageName
            )
        ) {
            DisplayerManager.showSnack(
                getString(R.string.action_error_app_not_installed),
                5000,
                Pair(
                    View.OnClickListener { openOtherAppsMarket() },
                    getString(R.string.see_apps)
                )
            )
            return
        }

        val item = itemsShown.firstOrNull { it.id == id }

        if (item == null) {
            DisplayerManager.showLongSnack(
                getString(R.string.action_error_sending_item)
            )
            LogManager.logDebug("sendItemToAnotherApp - error : item == null")
            return
        }

        val destinationText = when (otherApp) {
            ProcessManager.SendItemApp.myFridge -> {
                getBottomSheetOptionLabel(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FRIDGE)
            }
            ProcessManager.SendItemApp.myFreezer -> {
                getBottomSheetOptionLabel(BOTTOMSHEET_OPTIONS.SEND_TO_MY_FREEZER)
            }
            else -> {
                ""
            }
        }

        var dialog: AlertDialog? = null

        val itemSendingDialogListener =
            object : DialogManager.ItemSendingDialogListener {
                // The target app receives the intent action "<package>.SEND_ITEM" with a JSON
                // JsonDataParser payload in EXTRA_TEXT, which is the same shape
                // runManageItemReception parses. The local stock drops only after startActivity
                // returns without throwing. For example, sending 2 of 5 leaves 3, and sending all
                // 5 leaves 0 and clears the item's data.
                override fun onSend(quantity: Int) {
                    val intent = Intent()
                    intent.action = "$packageName.SEND_ITEM"

                    val gson = Gson()

                    val items = mutableListOf<Item>()
                    val itemImages = mutableListOf<ItemImageExport>()

                    // The sent item is a separate Item filled through copy, so setting its
                    // quantity to the amount being sent does not touch the local item.
                    val toSendItem = Item().also { it.copy(item) }.apply {
                        this.quantity = quantity
                        if (this.quantity == 0) {
                            clearDataWhenNoQuantity()
                        }
                    }

                    items.add(toSendItem)
                    item.itemImage?.let { itemImages.add(ItemImageExport(it)) }

                    val exportData = JsonDataParser(items, itemImages)

                    intent.putExtra(
                        Intent.EXTRA_TEXT, gson.toJson(exportData)
                    )
                    try {
                        startActivity(intent)

                        item.quantity?.let {
                            item.quantity = it - quantity
                            if (item.quantity == 0) {
                                item.clearDataWhenNoQuantity()
                            }
                            DatabaseManager.getInstance().createAndSaveDocument(item.map)
                            updateItemInListView(id)
                        }

                    } catch (e: Exception) {
                        DisplayerManager.showLongSnack(
                            getString(R.string.action_error_sending_item)
                        )
                        LogManager.logDebug("sendItemToAnotherApp - error : ${e.message}")
                    }
                    dialog?.dismiss()
                }
            }
        dialog = (DialogManager.getItemSendingDialog(
            itemSendingDialogListener, item, destinationText
        ))
        dialog?.show()
    }

    private fun openOtherAppsMarket() {
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent(ProcessManager.FirebaseEvents.show_other_apps_market_action_snack.name, null)
        val uri = Uri.parse(AppManager.DEVELOPPER_PLAY_STORE_URL)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * The item is resolved once when the request starts and captured by the ad callbacks and the
     * dialog. A missing id gives a null item, and the message then shows "null" where the item's
     * name would be.
     */
    private fun removeItemRequest(id: String) {
        val item = ItemsManager.getAllItems().firstOrNull { it.id == id }

        AdManager.removeOneItemAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    removeOneItemFromCloudAndDb(item)
                    Log.d("DLOG", "Ad was dismissed.")
                    AdManager.initRemoveOneItemAd(requireContext())
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d("DLOG", "Ad failed to show.")
                    removeOneItemFromCloudAndDb(item)
                    AdManager.initRemoveOneItemAd(requireContext())
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d("DLOG", "Ad showed fullscreen content.")
                }
            }

        val title = getString(R.string.dialog_remove_an_item_title)
        val message =
            "${getString(R.string.dialog_remove_an_item_phrase1)}" + "\n\n${item?.typeAndLabelString}" + "\n\n${getString(R.string.dialog_remove_an_item_conclusion)}"
        val dialogListener = object : DialogManager.QuestionDialogListener {
            override fun onAccept() {
                if (AdManager.removeOneItemAd != null) {
                    AdManager.removeOneItemAd?.show(requireActivity())
                } else {
                    removeOneItemFromCloudAndDb(item)
                }
            }

            override fun onRefuse() {}
        }

        val dialog = DialogManager.getTextDialog(
            requireContext(), title, message, dialogListener
        )
        dialog.show()
    }

    /**
     * Returns early when ClickManager.isClickValid() is false. The dialog receives whatever the id
     * lookup found, which may be null. The ObjectRef holder is passed to ItemModificationListener
     * before the dialog exists and is filled afterwards.
     */
    private fun showModifyItemDialog(id: String) {

        if (!ClickManager.isClickValid()) {
            return
        }

        AdManager.manageAndShowCloudSynchCounterAd(
            requireActivity(), AdManager.Companion.CloudSynchAdManagement.DisplayTest
        )

        val item = ItemsManager.getAllItems().firstOrNull { it.id == id }

        val dialog = Ref.ObjectRef<AlertDialog?>()

        val listener = ItemModificationListener(dialog, this, id)

        dialog.element = ItemAdditionOrModificationDialog(requireContext(), listener, activity, item)
        dialog.element?.show()
    }


    private fun updateItemNumberText() {
        requireView().findViewById<TextView>(R.id.textView_itemNb)?.text =
            getString(R.string.home_item_numbers_label) + " " + itemsShown.size
    }

    /**
     * All list changes go through here. The given list is filtered, itemsShown is refilled in
     * place, the adapter is refreshed and the counter updated. An empty result shows the tutorial
     * only when the store itself is empty and the tab is All. Otherwise it shows the category
     * message, so a store holding only quantity-0 items still shows the message on the All tab.
     */
    private fun showItemsInListView(itemsList: List<Item>, goToTop: Boolean = true) {

        itemsList
            .let {
                getItemsByCurrentFilters(it)
            }
            .let {
                itemsShown.clear()
                itemsShown.addAll(it)

                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                if (goToTop) {
                    (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(
                        0, 0
                    )
                }
                requireView().findViewById<TextView>(R.id.textView_itemNb)?.text =
                    getString(R.string.home_item_numbers_label) + " " + itemsShown.size

                if (itemsShown.isEmpty()) {
                    if (
                        ItemsManager.getAllItems().isEmpty()
                        && currentNavCategory == ItemsManager.NAV_CATEGORIES.All
                    ) {
                        requireView().findViewById<ScrollView>(R.id.scrollView_tutoView).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.container_emptyMessage).visibility =
                            View.GONE
                    } else {
                        showEmptyMsgByCategory()
                        requireView().findViewById<LinearLayout>(R.id.container_emptyMessage).visibility =
                            View.VISIBLE
                        requireView().findViewById<ScrollView>(R.id.scrollView_tutoView).visibility =
                            View.GONE
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.container_emptyMessage).visibility =
                        View.GONE
                    requireView().findViewById<ScrollView>(R.id.scrollView_tutoView).visibility =
                        View.GONE
                }
            }
    }

     /**
      * The options hint is shown by default and hidden again for All and PreviousItems, which get
      * plain messages. The other tabs tell the user which item option fills them.
      */
     private fun showEmptyMsgByCategory() {
        requireView().findViewById<TextView>(R.id.textView_optionsInfo).visibility = View.VISIBLE
        when (currentNavCategory) {
            ItemsManager.NAV_CATEGORIES.All -> {
                requireView().findViewById<TextView>(R.id.textView_customEmptyMsg).text =
                        getString(R.string.home_no_item_for_this_category)
                requireView().findViewById<TextView>(R.id.textView_optionsInfo).visibility =
                        View.GONE
            }
            ItemsManager.NAV_CATEGORIES.AlreadyOpen -> {
                requireView().findViewById<TextView>(R.id.textView_customEmptyMsg).text =
                        "${getString(R.string.home_use_option)} \"${getString(
                                R.string.home_action_already_open
                        )}\" ${getString(R.string.home_to_add_products_here)}"
            }
            ItemsManager.NAV_CATEGORIES.PreviousItems -> {
                requireView().findViewById<TextView>(R.id.textView_customEmptyMsg).text =
                        getString(R.string.home_previous_items_info)
                requireView().findViewById<TextView>(R.id.textView_optionsInfo).visibility =
                        View.GONE
            }
            ItemsManager.NAV_CATEGORIES.ToEat -> {
                requireView().findViewById<TextView>(R.id.textView_customEmptyMsg).text = "${
                    getString(R.string.home_use_option)
                } \"${getString(R.string.home_action_set_toEat)}\" ${
                    getString(R.string.home_to_add_products_here)
                }" + "\n\n${getString(R.string.home_to_eat_info)}"
            }
            ItemsManager.NAV_CATEGORIES.WantedList -> {
                requireView().findViewById<TextView>(R.id.textView_customEmptyMsg).text = "${
                    getString(R.string.home_use_option)
                } \"${getString(R.string.home_action_set_wantedList)}\" ${
                    getString(R.string.home_to_add_products_here)
                }"
            }
        }
    }
    /**
     * The spinner's type filter is applied on top of whatever the caller passed. Items at quantity
     * 0 are dropped everywhere except PreviousItems and WantedList, while a null quantity is not
     * equal to 0 and is kept.
     */
    private fun getItemsByCurrentFilters(itemsList: List<Item>): List<Item> {

        var newOrderList = itemsList.toList()

        requireView().findViewById<Spinner>(R.id.spinner_itemTypes)?.selectedItemPosition?.let {
            if (it != 0) {
                requireView().findViewById<Spinner>(R.id.spinner_itemTypes)
                    .getItemAtPosition(
                        requireView().findViewById<Spinner>(R.id.spinner_itemTypes).selectedItemPosition
                    )?.toString()?.let { selectedType ->
                        newOrderList = ItemsManager.filterItemsByType(selectedType, newOrderList)
                    }
            }
        }

        if (
            currentNavCategory != ItemsManager.NAV_CATEGORIES.PreviousItems
            && currentNavCategory != ItemsManager.NAV_CATEGORIES.WantedList) {
            newOrderList = newOrderList.filter { it.quantity != 0 }
        }

        return newOrderList
    }

    /**
     * Returns at once for an empty list. The snackbar action passes the chosen item's id to
     * showItemRecord, and the !! throws if that id is null.
     */
    private fun showRandomItemInSnack(itemsList: List<Item>) {

        val max = itemsList.size - 1

        if (itemsList.isEmpty()) {
            return
        }

        val randomItem = itemsList[if (itemsList.size > 1) Random.nextInt(0, max) else 0]

        val clickListener =
            View.OnClickListener { showItemRecord(randomItem.id!!) }
        DisplayerManager.showLongSnack(
            "Proposition: " + randomItem.label,
            Pair(
                clickListener,
                "Voir fiche"
            )
        )
    }

    private fun showItemRecord(itemId: String) {


    }

    /**
     * Every caller uses the defaults, so each tab change clears the search text, resets the sort
     * icons, and shows the spinner, the toolbar buttons, the FAB and the sort bar. It then runs
     * the synch-ad display test.
     */
    private fun manageCategoryChange(
        showBars: Boolean = true,
        showFab: Boolean = true,
        showToolbarButtons: Boolean = true,
        showSpinner: Boolean = true,
        resetSearchBar: Boolean = true,

        ) {

        if (resetSearchBar) {
            requireView().findViewById<SearchBarView>(R.id.searchBarView).clearText()
        }
        requireView().findViewById<SortBarView>(R.id.sortBarView).initBarIcons()

        if (showSpinner) {
            requireView().findViewById<Spinner>(R.id.spinner_itemTypes)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<Spinner>(R.id.spinner_itemTypes)?.visibility = View.INVISIBLE
        }

        if (showToolbarButtons) {
            ToolbarManager.showAllButtons()
        } else {
            ToolbarManager.hideAllButtons()
        }

        if (showFab) {
            DisplayerManager.showFab()
        } else {
            DisplayerManager.hideFab()
        }

        if (showBars) requireView().findViewById<SortBarView>(R.id.sortBarView).visibility = View.VISIBLE
        else requireView().findViewById<SortBarView>(R.id.sortBarView).visibility = View.GONE

        AdManager.manageAndShowCloudSynchCounterAd(
            requireActivity(),
            AdManager.Companion.CloudSynchAdManagement.DisplayTest
        )
    }

    /**
     * position must be a valid index in itemsShown, which the row listeners ensure by returning on
     * -1. When the fragment manager is null, no sheet is shown.
     */
    private fun showItemOptions(itemId: String, position: Int) {

        val item = itemsShown[position]

        val bsDialogItems = generateBottomSheetActions(itemId)

        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            BottomSheetDialog(
                itemId, bsDialogItems, position,
                "${item.type} - ${item.label}"
            ).let {
                    it.show(
                        fragmentManager, it.tag
                    )
                }
        }
    }

    /**
     * Subscribes to events again, and restarts the synch job only after the first load has run it
     * once. On first creation, runInitListDone starts it instead.
     */
    override fun onResume() {
        super.onResume()
        initDisposable()
        if(isInitDone) {
            startCloudSynch()
        }
    }

    /**
     * Pairs with onResume by dropping the event subscriptions and stopping the synch job, so
     * neither runs while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        disposables.clear()
        FirestoreManager.getInstance().stopCloudSynch()
        LogManager.logDebug("H frag - onPause", "D2LOG")
        requireView().findViewById<RecyclerView>(R.id.recyclerView).requestFocus()
    }

    /**
     * Each constant's name is the option id passed through the bottom sheet, and resId is its
     * label. The two SEND labels also serve as the destination text in the item-sending dialog.
     */
    enum class BOTTOMSHEET_OPTIONS(val resId: Int) {
        MODIFY_ITEM(R.string.home_action_modify),
        REMOVE_ITEM(R.string.home_action_remove_item),
        SET_ALREADY_OPEN(R.string.home_action_already_open),
        REMOVE_ALREADY_OPEN(R.string.home_action_remove_already_open),
        SET_TO_EAT(R.string.home_action_set_toEat),
        REMOVE_TO_EAT(R.string.home_action_remove_toEat),
        SET_WANTED_LIST(R.string.home_action_set_wantedList),
        REMOVE_WANTED_LIST(R.string.home_action_remove_wantedList),
        SEND_TO_MY_FRIDGE(R.string.home_action_send_to_fridge),
        SEND_TO_MY_FREEZER(R.string.home_action_send_to_freezer),
    }
}
