/*
 * Drives the running home screen through Robolectric to check the item list end to end. Each test
 * seeds stored items, launches the activity and waits until the expected labels are shown. It then
 * acts through views, dialogs, drawer entries and started intents, and checks both the screen and
 * the stored items. ListTestBase supplies the shared steps, and the helpers that act idle the main
 * looper afterwards so the list has refreshed before shownLabels is read. Started intents are read
 * from a queue that each read empties, so a later read only sees intents started since the
 * previous one.
 */
package fr.ralrovia.myfreezer

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImageExport
import fr.ralrovia.myfreezer.fragments.home.FadeInAnimationListener
import fr.ralrovia.myfreezer.fragments.home.FadeOutAnimationListener
import fr.ralrovia.myfreezer.fragments.home.HomeFragment
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.objects.JsonDataParser
import fr.ralrovia.myfreezer.ui.adapters.ItemMosaicListViewAdapter
import fr.ralrovia.myfreezer.ui.views.QuantityChoiceView
import fr.ralrovia.myfreezer.ui.views.SearchBarView
import fr.ralrovia.myfreezer.ui.views.SortBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 7 to 14: send and receive items, categories, search, type filter, sort, list style, drawer. */
class ListJobsTest : ListTestBase() {

    @Test
    fun sendItemToSisterApp() {
        openDb()
        // Five are in stock; the send dialog below sends only part of them, and the rest must stay
        // stored.
        saveItem("list-send", "Saumon", quantity = 5)
        launch()
        // The send option needs the receiving package to be installed, so it is registered with
        // the shadow package manager before any tap.
        installSister()
        waitFor("list") { shownLabels() == listOf("Saumon") }

        // Opens the item's option dialog, then picks the send action from that dialog's own list.
        clickRow(listView(), "Saumon")
        clickRow(latestDialog().findViewById(R.id.recyclerViewOptions), activity.getString(R.string.home_action_send_to_fridge))
        val sending = latestDialog()
        // One tap on more before validating: the test expects 2 to be sent, which leaves 3 of the
        // 5.
        sending.findViewById<View>(R.id.button_more)!!.performClick()
        sending.findViewById<View>(R.id.button_validation)!!.performClick()
        idle()

        // Decodes the text extra of the one send intent with the same parser class the app uses to
        // write it; single fails if no such intent or several were started.
        val data = Gson().fromJson(started().single { it.action == "fr.ralrovia.myfridge.SEND_ITEM" }.getStringExtra(Intent.EXTRA_TEXT), JsonDataParser::class.java)
        assertEquals(listOf("list-send" to 2), data.items.map { it.id to it.quantity })
        assertEquals(3, dbItem("list-send")!!.quantity)
    }

    @Test
    fun receiveItemAtStart() {
        openDb()
        saveItem("list-known", "Pizza", quantity = 2)
        // The reception intent is passed to launch, so it is handled at startup. The known id must
        // merge with the stored item and the unknown id must be created.
        launch(reception(listOf(Item().apply { id = "list-known"; label = "Pizza"; type = "Viande"; quantity = 3 },
            Item().apply { id = "list-new"; label = "Frites"; type = "Légume"; quantity = 4 })))

        // 2 stored plus 3 received gives 5; waiting on the stored quantity covers the asynchronous
        // import.
        waitFor("reception") { dbItem("list-known")!!.quantity == 5 }
        assertEquals(4, dbItem("list-new")!!.quantity)
        assertEquals(setOf("Pizza", "Frites"), shownLabels().toSet())
    }

    @Test
    fun browseCategories() {
        openDb()
        saveItem("list-cat1", "Cabillaud", type = "Poisson", quantity = 2)
        saveItem("list-cat2", "Steak") { isToEat = true }
        saveItem("list-cat3", "Beurre", quantity = 0) { isInWantedList = true }
        saveItem("list-cat4", "Glace", quantity = 0)
        launch()
        // Only Cabillaud and Steak have stock, so the two zero-quantity items stay off the
        // all-items tab.
        waitFor("list") { shownLabels().size == 2 }

        // Each tab shows its own subset. To eat keeps Steak, wanted keeps Beurre even at zero
        // stock, previous items are the zero-quantity ones, and already open is empty here.
        tab(R.id.action_toEatList)
        assertEquals(listOf("Steak"), shownLabels())
        tab(R.id.action_toWantedList)
        assertEquals(listOf("Beurre"), shownLabels())
        tab(R.id.action_toPreviousItem)
        assertEquals(listOf("Beurre", "Glace"), shownLabels())
        tab(R.id.action_toAlreadyOpen)
        assertEquals(emptyList<String>(), shownLabels())
        // An empty tab shows the empty message naming that category, and the message must hide
        // again once a tab has rows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.container_emptyMessage).visibility)
        assertTrue(text(R.id.textView_customEmptyMsg).contains(activity.getString(R.string.home_action_already_open)))
        tab(R.id.action_toAllItems)
        assertEquals(listOf("Cabillaud", "Steak"), shownLabels())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container_emptyMessage).visibility)
    }

    @Test
    fun searchByLabel() {
        openDb()
        saveItem("list-s1", "Pâté de campagne")
        saveItem("list-s2", "ÉPINARDS", type = "Légume")
        saveItem("list-s3", "Poulet")
        launch()
        waitFor("list") { shownLabels().size == 3 }

        // Upper-case, unaccented PATE must match Pâté and lower-case épin must match ÉPINARDS, so
        // matching ignores both case and accents.
        search("PATE")
        assertEquals(listOf("Pâté de campagne"), shownLabels())
        search("épin")
        assertEquals(listOf("ÉPINARDS"), shownLabels())
        // An empty query restores the full list.
        search("")
        assertEquals(3, shownLabels().size)
    }

    @Test
    fun filterByTypeAndClear() {
        openDb()
        saveItem("list-f1", "Truite", type = "Poisson")
        saveItem("list-f2", "Rôti", type = "Viande")
        launch()
        waitFor("list") { shownLabels().size == 2 }

        // pickType lays out the window after selecting, so the list is filtered before it is read.
        pickType("Poisson")
        assertEquals(listOf("Truite"), shownLabels())
        // The clear icon only shows while a type filter is active; clicking it restores both items
        // and hides the icon again.
        val clear = activity.findViewById<View>(R.id.imageView_clearFilter)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        layoutWindow()
        assertEquals(setOf("Truite", "Rôti"), shownLabels().toSet())
        assertEquals(View.GONE, clear.visibility)
    }

    @Test
    fun sortBothWays() {
        // Dates are offsets from now, so the expected orders do not depend on when the test runs.
        // Canard has no end date.
        val day = DateManager.DAY_IN_MILLIS
        val now = System.currentTimeMillis()
        openDb()
        saveItem("list-o1", "Agneau", quantity = 3) { endDate = now + 10 * day; addedDate = now - 3 * day }
        saveItem("list-o2", "Canard", quantity = 1) { addedDate = now - 1 * day }
        saveItem("list-o3", "Boeuf", quantity = 2) { endDate = now + 5 * day; addedDate = now - 2 * day }
        launch()
        waitFor("list") { shownLabels().size == 3 }

        // The first click on a section sorts ascending and the second sorts descending. By end
        // date Boeuf (+5 days) comes before Agneau (+10), and Canard, with no end date, stays last
        // both ways.
        assertEquals(listOf("Boeuf", "Agneau", "Canard"), sortBy(R.id.section_endDate))
        assertEquals(listOf("Agneau", "Boeuf", "Canard"), sortBy(R.id.section_endDate))
        // By added date the oldest item (Agneau, 3 days ago) comes first, then the order flips on
        // the second click. Quantity goes 1, 2, 3 and then back, and name goes A, B, C and then
        // back.
        assertEquals(listOf("Agneau", "Boeuf", "Canard"), sortBy(R.id.section_date))
        assertEquals(listOf("Canard", "Boeuf", "Agneau"), sortBy(R.id.section_date))
        assertEquals(listOf("Canard", "Boeuf", "Agneau"), sortBy(R.id.section_quantity))
        assertEquals(listOf("Agneau", "Boeuf", "Canard"), sortBy(R.id.section_quantity))
        assertEquals(listOf("Agneau", "Boeuf", "Canard"), sortBy(R.id.section_name))
        assertEquals(listOf("Canard", "Boeuf", "Agneau"), sortBy(R.id.section_name))

        // A sort bar built on its own inside a bare parent: clicking its date section must show
        // the date arrow.
        val parent = FrameLayout(activity)
        val bar = SortBarView(activity, parent)
        bar.findViewById<View>(R.id.section_date).performClick()
        assertEquals(View.VISIBLE, bar.findViewById<View>(R.id.imageView_date).visibility)
        assertEquals(listOf(bar, QuantityChoiceView(activity, null, 0, parent)), (0 until parent.childCount).map { parent.getChildAt(it) })
    }

    @Test
    fun switchListAndMosaicKeptAcrossRestarts() {
        openDb()
        saveItem("list-m1", "Moules")
        launch()
        // Switches the list to mosaic; the adapter type shows the change.
        activity.findViewById<View>(R.id.action_listStyle).performClick()
        idle()
        assertTrue(listView().adapter is ItemMosaicListViewAdapter)

        // Destroying and relaunching the activity checks that the chosen style is stored, since
        // the new instance must start with the grid layout manager.
        controller!!.pause().stop().destroy()
        launch()
        assertTrue(listView().layoutManager is GridLayoutManager)
        activity.findViewById<View>(R.id.action_listStyle).performClick()
        idle()
        // Switching back leaves the grid, and the item must still be listed.
        assertTrue(listView().layoutManager !is GridLayoutManager)
        waitFor("list") { shownLabels() == listOf("Moules") }
    }

    @Test
    fun drawer() {
        openDb()
        // Crevettes counts as both to eat and already open. Sorbet has no stock, so it counts as
        // wanted and previous but not in the total.
        saveItem("list-d1", "Crevettes") { isToEat = true; isOpen = true }
        saveItem("list-d2", "Sorbet", quantity = 0) { isInWantedList = true }
        saveItem("list-d3", "Poireaux", quantity = 2)
        launch()
        waitFor("list") { shownLabels().size == 2 }
        // The window is laid out before the drawer opens; it opens without animation so its
        // counters can be read at once.
        layoutWindow()
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.openDrawer(GravityCompat.START, false)
        // Each drawer line is its label followed by a count, and the total counts the two items in
        // stock.
        assertEquals(activity.getString(R.string.drawer_total_items) + " 2", text(R.id.textView_total))
        assertEquals(activity.getString(R.string.drawer_total_toEat) + " 1", text(R.id.textView_item_toEat))
        assertEquals(activity.getString(R.string.drawer_total_wantedList) + " 1", text(R.id.textView_item_wantedList))
        assertEquals(activity.getString(R.string.drawer_total_alreadyOpen) + " 1", text(R.id.textView_item_alreadyOpen))
        assertEquals(activity.getString(R.string.navBar_previousItems) + ": 1", text(R.id.textView_item_olds))

        // Keeps a reference to the home fragment so it can be checked after navigating away.
        val home = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as HomeFragment
        drawerItem(R.id.nav_settings)
        assertEquals(R.id.nav_settings, activity.navController.currentDestination?.id)
        // After moving to settings the fragment is still attached but has no view. The fade
        // listeners are then ended by hand, and the test only passes if they cope with that
        // missing view.
        assertTrue(home.activity != null && home.view == null)
        FadeInAnimationListener(home, AlphaAnimation(0f, 1f)).onAnimationEnd(null)
        FadeOutAnimationListener(home, AlphaAnimation(1f, 0f)).onAnimationEnd(null)
        drawerItem(R.id.nav_home)
        assertEquals(R.id.nav_home, activity.navController.currentDestination?.id)
        // Coming back home rebuilds the list.
        waitFor("home list") { shownLabels().size == 2 }

        drawerItem(R.id.nav_rateApp)
        // The rate entry opens the app's own store page. started() drains the queue, so the next
        // check sees only the intent started after this one.
        assertEquals("https://play.google.com/store/apps/details?id=fr.ralrovia.myfreezer", started().last().dataString)
        drawerItem(R.id.nav_openAllMyApps)
        // single fails if the previous read left anything behind or if more than one intent was
        // started.
        assertTrue(started().single().dataString!!.startsWith("https://play.google.com/store/apps/developer"))

        drawerItem(R.id.nav_openTuto)
        // The tutorial entry shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Clearing needs the confirmation dialog's positive button. Afterwards both the in-memory
        // list and the stored items must be empty.
        drawerItem(R.id.nav_clearAllItems)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("cleared") { ItemsManager.getAllItems().isEmpty() && shownLabels().isEmpty() }
        assertTrue(ItemDatabaseReader.getAllItems().isEmpty())
    }
}

/** What the list tests share: timed waits, taps on rows, tabs, sort sections, drawer items. */
abstract class ListTestBase : AppTest() {
    /**
     * Registers the receiving package with the shadow package manager so that sending is allowed.
     */
    fun installSister() =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "fr.ralrovia.myfridge" })

    /**
     * Builds the intent the app accepts for received items. Items and images are serialized into
     * the text extra with the same parser class the tests decode with.
     */
    fun reception(items: List<Item>, images: List<ItemImageExport> = emptyList()): Intent =
        Intent("fr.ralrovia.myfreezer.SEND_ITEM").putExtra(Intent.EXTRA_TEXT, Gson().toJson(JsonDataParser(items, images)))

    /**
     * generateSequence keeps taking started intents until the shadow returns null, which empties
     * the queue. The result is the reverse of the order in which they were taken.
     */
    fun started(): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()

    /**
     * Measures and lays out the whole window at a fixed 1080 by 1920 so that views such as the
     * RecyclerView bind their rows, then idles.
     */
    fun layoutWindow() {
        val window = activity.window.decorView
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1080, 1920)
        idle()
    }

    fun clickRow(list: RecyclerView, label: String) {
        // A 4000-pixel-tall layout lets many rows be bound as children, and only bound children
        // can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView_label)?.text?.toString() == label }
            .performClick()
        idle()
    }

    fun tab(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun search(text: String) {
        // Types into the search bar's edit text; the idle lets the list filter before anything
        // reads it.
        activity.findViewById<SearchBarView>(R.id.searchBarView).findViewById<EditText>(R.id.editText).setText(text)
        idle()
    }

    fun pickType(type: String) {
        val spinner = activity.findViewById<Spinner>(R.id.spinner_itemTypes)
        // Finds the position of the spinner entry equal to the given type; first throws if that
        // type is not offered.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == type })
        layoutWindow()
    }

    fun sortBy(section: Int): List<String> {
        // Clicking the same section twice flips the direction, so callers read the list after each
        // click.
        activity.findViewById<View>(section).performClick()
        idle()
        return shownLabels()
    }

    fun drawerItem(id: Int) {
        // Runs the menu action as if the drawer entry were tapped, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }
}
