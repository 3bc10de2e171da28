/*
 * Drives the home list, its options bottom sheet and the add/modify dialog, then checks that the
 * list, the database, ItemsManager's in-memory list and the snackbar texts agree. Rows are found
 * by their label text rather than by position, after the main looper has been advanced one second,
 * so work posted with a delay, such as list refreshes, has run. Items saved without a type appear
 * as Viande in the expected snackbar texts, which mix such literal words with the app's string
 * resources.
 */
package fr.ralrovia.myfreezer

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import fr.ralrovia.myfreezer.fragments.home.HomeFragment.BOTTOMSHEET_OPTIONS
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.ui.adapters.BottomSheetAdapter
import fr.ralrovia.myfreezer.ui.dialogs.ItemAdditionOrModificationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Jobs 2-6: add an item through the FAB dialog, modify it, change its quantity from the row,
 * set its flags from the options sheet and remove it; then the quantity-0 rule, the restore of a
 * previous item through the dialog's proposal, the dialog's validation guards and the sheet's
 * options by item state.
 */
class ItemJobsTest : AppTest() {

    /**
     * Advances the main looper's clock by one second, so delayed posts run as well as pending
     * ones.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Forces a 1080×4000 measure and layout, so the RecyclerView creates child views without a
     * real window. It then clicks the first child whose labelId text matches, and first throws if
     * none does.
     */
    private fun tap(list: RecyclerView, labelId: Int, text: String, long: Boolean = false) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val view = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(labelId)?.text?.toString() == text }
        if (long) view.performLongClick() else view.performClick()
        idle()
    }

    /**
     * Searches bound view holders by adapter position. Positions without a holder are skipped, and
     * first throws if no row has that label.
     */
    private fun row(label: String): View {
        later()
        shownLabels()
        val list = listView()
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .first { it.findViewById<TextView>(R.id.textView_label).text.toString() == label }
    }

    /**
     * A short click on a row opens the options sheet, and its recyclerViewOptions list is
     * returned.
     */
    private fun openSheet(label: String): RecyclerView {
        later()
        tap(listView(), R.id.textView_label, label)
        return latestDialog().view(R.id.recyclerViewOptions)
    }

    /**
     * The option ids in the order the sheet's adapter lists them, compared against
     * BOTTOMSHEET_OPTIONS names.
     */
    private fun sheetOptions(sheet: RecyclerView) = (sheet.adapter as BottomSheetAdapter).itemList.map { it.id }

    /**
     * Opens the row's sheet again each time and taps the entry whose text is the option's resId
     * string.
     */
    private fun pickOption(label: String, option: BOTTOMSHEET_OPTIONS) =
        tap(openSheet(label), R.id.textView_label, activity.getString(option.resId))

    private fun openAddDialog(): ItemAdditionOrModificationDialog {
        later()
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        return latestDialog() as ItemAdditionOrModificationDialog
    }

    private fun Dialog.click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun Dialog.type(id: Int, text: String) = view<EditText>(id).setText(text)

    /**
     * Validation goes through a confirmation AlertDialog. later then lets the save and the list
     * refresh finish.
     */
    private fun validate(itemDialog: Dialog) {
        itemDialog.click(R.id.button_validation)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
    }

    private fun quantityShown(label: String) = row(label).findViewById<TextView>(R.id.textView_quantity).text.toString()

    private fun showCategory(itemId: Int) {
        activity.findViewById<BottomNavigationView>(R.id.navbar).selectedItemId = itemId
        later()
    }

    @Test
    fun addItem() {
        openDb()
        saveItem("add-a", "Agneau")
        launch()
        val add = openAddDialog()
        // Creates the new type Poisson through the type dialog, and it becomes the dialog's
        // selected type.
        add.click(R.id.button_typeSelection)
        latestDialog().type(R.id.editText_newType, "Poisson")
        latestDialog().click(R.id.button_typeCreation)
        assertEquals("Poisson", add.view<TextView>(R.id.textView_typeLabel).text.toString())
        add.type(R.id.editText_label, "Cabillaud")
        // One click on button_more gives the saved quantity of 2.
        add.click(R.id.button_more)
        add.view<CheckBox>(R.id.checkBox_endDate).isChecked = true
        add.type(R.id.editText_endDate, "31/12/2030")
        add.type(R.id.editText_description, "Filets")
        validate(add)

        assertFalse(add.isShowing)
        // The new item is listed before the older Agneau.
        assertEquals(listOf("Cabillaud", "Agneau"), shownLabels())
        val saved = ItemDatabaseReader.getAllItems().first { it.label == "Cabillaud" }
        assertEquals("Poisson", saved.type)
        assertEquals(2, saved.quantity)
        assertEquals(DateManager.getTimestampFromSimpleStringDate("31/12/2030"), saved.endDate)
        assertEquals("Filets", saved.description)
        assertTrue(ItemsManager.getAllItems().any { it.id == saved.id })
        assertTrue(snacks().any { it == "Cabillaud ${activity.getString(R.string.added_into)} Poisson" })
    }

    @Test
    fun modifyItem() {
        openDb()
        saveItem("mod-1", "Poulet", quantity = 3) { description = "Cuisses" }
        launch()
        // MODIFY_ITEM in the sheet opens the same dialog with the modification title. The dialog
        // is closed, and the long-click route makes the edit.
        pickOption("Poulet", BOTTOMSHEET_OPTIONS.MODIFY_ITEM)
        val fromSheet = latestDialog() as ItemAdditionOrModificationDialog
        assertEquals(activity.getString(R.string.item_dialog_modification_title), fromSheet.view<TextView>(R.id.textView_title).text.toString())
        fromSheet.click(R.id.imageView_close)

        later()
        tap(listView(), R.id.textView_label, "Poulet", long = true)
        val modify = latestDialog() as ItemAdditionOrModificationDialog
        assertEquals("Poulet", modify.view<EditText>(R.id.editText_label).text.toString())
        modify.type(R.id.editText_label, "Poulet rôti")
        modify.click(R.id.button_less)
        validate(modify)

        assertFalse(modify.isShowing)
        assertEquals("2", quantityShown("Poulet rôti"))
        val saved = dbItem("mod-1")!!
        assertEquals("Poulet rôti", saved.label)
        assertEquals(2, saved.quantity)
        assertEquals("Cuisses", saved.description)
        // The modification updates mod-1 in place: the database still holds one item, and the
        // description is kept.
        assertEquals(1, ItemDatabaseReader.getAllItems().size)
        assertTrue(snacks().any { it == "Viande Poulet rôti ${activity.getString(R.string.modified)}" })
    }

    @Test
    fun changeQuantityFromRow() {
        openDb()
        // An end date five days ahead and all three flags are set, to see what reaching 0 clears.
        saveItem("q-1", "Pizza") {
            endDate = System.currentTimeMillis() + 5 * DateManager.DAY_IN_MILLIS
            isToEat = true
            isOpen = true
            lastWeekReminderDone = true
        }
        launch()
        row("Pizza").findViewById<View>(R.id.button_more).performClick()
        assertEquals("2", quantityShown("Pizza"))
        assertEquals(2, dbItem("q-1")!!.quantity)

        // Two clicks take 2 to 0. Reaching 0 clears endDate, isToEat, isOpen and
        // lastWeekReminderDone and hides the minus button.
        row("Pizza").findViewById<View>(R.id.button_less).performClick()
        row("Pizza").findViewById<View>(R.id.button_less).performClick()
        val emptied = dbItem("q-1")!!
        assertEquals(0, emptied.quantity)
        assertNull(emptied.endDate)
        assertEquals(false, emptied.isToEat)
        assertEquals(false, emptied.isOpen)
        assertEquals(false, emptied.lastWeekReminderDone)
        assertEquals(View.INVISIBLE, row("Pizza").findViewById<View>(R.id.button_less).visibility)

        // At quantity 0 the item leaves the all-items tab and appears on the previous-items tab.
        showCategory(R.id.action_toPreviousItem)
        assertEquals(listOf("Pizza"), shownLabels())
        showCategory(R.id.action_toAllItems)
        assertEquals(emptyList<String>(), shownLabels())
    }

    @Test
    fun itemOptionsSheet() {
        openDb()
        saveItem("o-1", "Glace", quantity = 2)
        launch()
        // Each pick reopens the sheet, so the options offered reflect the flags already set.
        pickOption("Glace", BOTTOMSHEET_OPTIONS.SET_TO_EAT)
        pickOption("Glace", BOTTOMSHEET_OPTIONS.SET_WANTED_LIST)
        pickOption("Glace", BOTTOMSHEET_OPTIONS.SET_ALREADY_OPEN)
        var saved = dbItem("o-1")!!
        assertEquals(listOf(true, true, true), listOf(saved.isToEat, saved.isInWantedList, saved.isOpen))
        val shown = row("Glace")
        listOf(R.id.imageView_toEat, R.id.imageView_wantedList, R.id.imageView_alreadyOpen)
            .forEach { assertEquals(View.VISIBLE, shown.findViewById<View>(it).visibility) }
        assertTrue(snacks().any { it == "Glace ${activity.getString(R.string.action_set_already_open_done)}" })

        pickOption("Glace", BOTTOMSHEET_OPTIONS.REMOVE_TO_EAT)
        pickOption("Glace", BOTTOMSHEET_OPTIONS.REMOVE_WANTED_LIST)
        pickOption("Glace", BOTTOMSHEET_OPTIONS.REMOVE_ALREADY_OPEN)
        saved = dbItem("o-1")!!
        assertEquals(listOf(false, false, false), listOf(saved.isToEat, saved.isInWantedList, saved.isOpen))
        assertEquals(View.GONE, row("Glace").findViewById<View>(R.id.imageView_toEat).visibility)

        // The activity is recreated while the sheet is open, and the test passes if that does not
        // throw.
        openSheet("Glace")
        controller!!.recreate()
        later()
    }

    @Test
    fun removeItemAfterConfirmation() {
        openDb()
        saveItem("r-1", "Frites")
        saveItem("r-2", "Pain")
        launch()
        pickOption("Frites", BOTTOMSHEET_OPTIONS.REMOVE_ITEM)
        val question = latestDialog() as AlertDialog
        // Answering no keeps the item.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        later()
        assertTrue(dbItem("r-1") != null)

        pickOption("Frites", BOTTOMSHEET_OPTIONS.REMOVE_ITEM)
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        later()
        assertEquals(listOf("Pain"), shownLabels())
        assertNull(dbItem("r-1"))
        assertFalse(ItemsManager.getAllItems().any { it.id == "r-1" })
        // The item count label drops to 1.
        assertEquals(activity.getString(R.string.home_item_numbers_label) + " 1", text(R.id.textView_itemNb))
        assertTrue(snacks().any { it == "Viande Frites ${activity.getString(R.string.home_removed_from_app)}" })
    }

    @Test
    fun quantityZeroRules() {
        openDb()
        saveItem("z-1", "Soupe") {
            endDate = System.currentTimeMillis() + 20 * DateManager.DAY_IN_MILLIS
            isToEat = true
            isOpen = true
            isInWantedList = true
            addedDate = 1000L
        }
        launch()
        val add = openAddDialog()
        // In a new-item dialog the minus button is hidden.
        assertEquals(View.INVISIBLE, add.view<View>(R.id.button_less).visibility)
        add.dismiss()

        later()
        tap(listView(), R.id.textView_label, "Soupe", long = true)
        val modify = latestDialog()
        // Going from 1 to 0 through the dialog clears endDate, isToEat and isOpen, but
        // isInWantedList stays true.
        modify.click(R.id.button_less)
        validate(modify)
        val emptied = dbItem("z-1")!!
        assertEquals(0, emptied.quantity)
        assertNull(emptied.endDate)
        assertEquals(listOf(false, false, true), listOf(emptied.isToEat, emptied.isOpen, emptied.isInWantedList))

        showCategory(R.id.action_toPreviousItem)
        val before = System.currentTimeMillis()
        // Raising a previous item back to 1 from its row sets addedDate to the current time,
        // replacing 1000.
        row("Soupe").findViewById<View>(R.id.button_more).performClick()
        val back = dbItem("z-1")!!
        assertEquals(1, back.quantity)
        assertTrue(back.addedDate!! >= before)
    }

    @Test
    fun restorePreviousItemThroughProposal() {
        openDb()
        // Saumon has quantity 0, so it is a previous item of type Poisson and is absent from the
        // main list.
        saveItem("p-1", "Saumon", "Poisson", quantity = 0) { description = "Fumé" }
        saveItem("p-2", "Agneau")
        launch()
        assertEquals(listOf("Agneau"), shownLabels())
        val add = openAddDialog()
        add.click(R.id.button_typeSelection)
        latestDialog().type(R.id.editText_newType, "Légumes")
        latestDialog().click(R.id.button_typeCreation)
        // The proposal button appears only for a type with previous items: it is hidden for the
        // new type Légumes and shown for Poisson.
        assertEquals(View.GONE, add.view<View>(R.id.button_proposal).visibility)
        add.click(R.id.button_typeSelection)
        tap(latestDialog().view(R.id.recyclerView_types), R.id.textView, "Poisson")
        assertEquals(View.VISIBLE, add.view<View>(R.id.button_proposal).visibility)

        add.click(R.id.button_proposal)
        // Choosing Saumon among the proposals fills the label and the description from it.
        tap(latestDialog().view(R.id.recyclerView), R.id.textView, "Saumon")
        assertEquals("Saumon", add.view<EditText>(R.id.editText_label).text.toString())
        assertEquals("Fumé", add.view<EditText>(R.id.editText_description).text.toString())
        validate(add)

        // Validating revives p-1 at quantity 1 rather than adding an item: the database still
        // holds two items, and memory holds one Saumon.
        assertEquals(listOf("Saumon", "Agneau"), shownLabels())
        assertEquals(1, dbItem("p-1")!!.quantity)
        assertEquals(1, ItemsManager.getAllItems().count { it.label == "Saumon" })
        assertEquals(2, ItemDatabaseReader.getAllItems().size)
        row("Saumon").findViewById<View>(R.id.button_more).performClick()
        assertEquals("2", quantityShown("Saumon"))
    }

    @Test
    fun validationGuards() {
        openDb()
        saveItem("v-1", "Agneau")
        launch()
        val add = openAddDialog()
        // With no type chosen, validate opens the type dialog instead of saving.
        add.click(R.id.button_validation)
        val typeDialog = latestDialog()
        assertTrue(typeDialog !== add && typeDialog.view<View>(R.id.recyclerView_types) != null)
        tap(typeDialog.view(R.id.recyclerView_types), R.id.textView, "Viande")

        // An empty label puts an error on the label field.
        add.click(R.id.button_validation)
        assertEquals(activity.getString(R.string.item_dialog_set_label), add.view<EditText>(R.id.editText_label).error)
        add.type(R.id.editText_label, "Boeuf")
        add.view<CheckBox>(R.id.checkBox_endDate).isChecked = true
        // 31/02/2030 is not a real date, so the end-date field gets an error. No confirmation
        // opens, since the latest dialog is still the type dialog, and nothing is saved.
        add.type(R.id.editText_endDate, "31/02/2030")
        add.click(R.id.button_validation)
        assertEquals(activity.getString(R.string.item_dialog_set_date), add.view<EditText>(R.id.editText_endDate).error)
        assertTrue(latestDialog() === typeDialog)
        assertEquals(1, ItemDatabaseReader.getAllItems().size)
    }

    @Test
    fun sheetOptionsFollowItemState() {
        openDb()
        saveItem("s-1", "Frais", quantity = 2)
        saveItem("s-2", "Ancien", quantity = 0) { isOpen = true }
        saveItem("s-3", "Ouvert", quantity = 1) { isOpen = true; isToEat = true; isInWantedList = true }
        launch()
        // Frais, at quantity 2 with no flags, gets the SET options for open, to-eat and wanted
        // list.
        assertEquals(listOf("MODIFY_ITEM", "SEND_TO_MY_FRIDGE", "SET_ALREADY_OPEN", "SET_TO_EAT", "SET_WANTED_LIST", "REMOVE_ITEM"),
            sheetOptions(openSheet("Frais")))
        latestDialog().dismiss()
        // Ouvert, with all flags set, gets the three REMOVE variants in the same positions.
        assertEquals(listOf("MODIFY_ITEM", "SEND_TO_MY_FRIDGE", "REMOVE_ALREADY_OPEN", "REMOVE_TO_EAT", "REMOVE_WANTED_LIST", "REMOVE_ITEM"),
            sheetOptions(openSheet("Ouvert")))
        latestDialog().dismiss()
        showCategory(R.id.action_toPreviousItem)
        // Ancien, at quantity 0 on the previous-items tab, still gets REMOVE_ALREADY_OPEN for its
        // isOpen flag, has no to-eat option, and can still be set on the wanted list.
        assertEquals(listOf("MODIFY_ITEM", "SEND_TO_MY_FRIDGE", "REMOVE_ALREADY_OPEN", "SET_WANTED_LIST", "REMOVE_ITEM"),
            sheetOptions(openSheet("Ancien")))
    }
}
