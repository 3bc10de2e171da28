/*
 * Checks the finer list rules through the same launched activity and helpers. It covers which
 * items each category shows when stock is zero or null, and when the tutorial or the empty message
 * appears. It also covers how a search combines with the type filter and the tab, and how received
 * items are merged or reset. Finally it checks what sending does without and then with the
 * receiving app, and that each descending comparator is the exact reverse of its ascending twin.
 * Each test seeds stored items, launches, waits for the first labels, then acts and asserts step
 * by step.
 */
package fr.ralrovia.myfreezer

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImageExport
import fr.ralrovia.myfreezer.fragments.home.AddedDateAscendingComparator
import fr.ralrovia.myfreezer.fragments.home.AddedDateDescendingComparator
import fr.ralrovia.myfreezer.fragments.home.EndDateAscendingComparator
import fr.ralrovia.myfreezer.fragments.home.EndDateDescendingComparator
import fr.ralrovia.myfreezer.fragments.home.NameAscendingComparator
import fr.ralrovia.myfreezer.fragments.home.NameDescendingComparator
import fr.ralrovia.myfreezer.fragments.home.QuantityAscendingComparator
import fr.ralrovia.myfreezer.fragments.home.QuantityDescendingComparator
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import fr.ralrovia.myfreezer.objects.JsonDataParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules under jobs 7 to 12: category filters, tutorial, search with the type filter, reception merges, sending errors, comparators. */
class ListRulesTest : ListTestBase() {

    @Test
    fun categoriesHideEmptyStockOutsidePreviousAndWanted() {
        openDb()
        // Flan, Lait and Oeufs have zero stock while Sel has a null quantity. The all tab must
        // show only Sel, so null stock is listed while zero stock is not.
        saveItem("list-r1", "Flan", quantity = 0) { isToEat = true }
        saveItem("list-r2", "Lait", quantity = 0) { isOpen = true }
        saveItem("list-r3", "Oeufs", quantity = 0) { isInWantedList = true }
        saveItem("list-r4", "Sel") { quantity = null }
        launch()
        waitFor("list") { shownLabels() == listOf("Sel") }

        // To eat and already open hide their zero-stock items and leave the empty message, whose
        // text ends with the to-eat hint.
        tab(R.id.action_toEatList)
        assertEquals(emptyList<String>(), shownLabels())
        assertTrue(text(R.id.textView_customEmptyMsg).endsWith(activity.getString(R.string.home_to_eat_info)))
        tab(R.id.action_toAlreadyOpen)
        assertEquals(emptyList<String>(), shownLabels())
        // Wanted and previous keep zero-stock items, but Sel, with a null quantity, is not a
        // previous item.
        tab(R.id.action_toWantedList)
        assertEquals(listOf("Oeufs"), shownLabels())
        tab(R.id.action_toPreviousItem)
        assertEquals(listOf("Flan", "Lait", "Oeufs"), shownLabels())
        // Items exist, so the tutorial stays hidden even on an empty tab.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrollView_tutoView).visibility)
    }

    @Test
    fun tutorialOnlyWhenNoItemAtAll() {
        openDb()
        launch()
        // With no item stored, the tutorial replaces the empty message.
        waitFor("tutorial") { activity.findViewById<View>(R.id.scrollView_tutoView).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.container_emptyMessage).visibility)

        // On the previous tab the tutorial hides and the exact hint text is shown instead.
        tab(R.id.action_toPreviousItem)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrollView_tutoView).visibility)
        assertEquals(activity.getString(R.string.home_previous_items_info), text(R.id.textView_customEmptyMsg))
    }

    @Test
    fun searchKeepsTypeFilterAndCategoryButNotEarlierSearch() {
        openDb()
        saveItem("list-q1", "Poulet")
        saveItem("list-q2", "Porc")
        saveItem("list-q3", "Poulpe", type = "Poisson")
        saveItem("list-q4", "Poule", quantity = 0)
        launch()
        waitFor("list") { shownLabels().size == 3 }

        // Type Viande leaves Poulet and Porc; Poulpe is excluded by its type and Poule by its zero
        // stock.
        pickType("Viande")
        search("pou")
        assertEquals(listOf("Poulet"), shownLabels())
        // A new query replaces the previous one rather than narrowing it, so por finds Porc.
        search("por")
        assertEquals(listOf("Porc"), shownLabels())
        // On the previous tab the zero-stock Poule can be found, here with the query in capitals.
        tab(R.id.action_toPreviousItem)
        search("POU")
        assertEquals(listOf("Poule"), shownLabels())
    }

    @Test
    fun receptionThroughNewIntentMergesKnownAndCleansNew() {
        // One day ago, so a refreshed added date and a dropped end date can be told apart from the
        // stored values.
        val before = System.currentTimeMillis() - DateManager.DAY_IN_MILLIS
        openDb()
        saveItem("list-g", "Gratin", quantity = 0) { addedDate = before }
        saveItem("list-p", "Soupe", quantity = 2)
        launch()
        waitFor("list") { shownLabels() == listOf("Soupe") }

        // A new item arrives with an end date and the wanted flag, plus an image keyed by its id.
        val tarte = Item().apply { id = "list-t"; label = "Tarte"; type = "Dessert"; quantity = 1; endDate = before; isInWantedList = true }
        // newIntent feeds the reception to the running activity instead of starting a fresh
        // launch.
        controller!!.newIntent(reception(
            listOf(Item().apply { id = "list-g"; label = "Gratin"; type = "Viande"; quantity = 3 }, tarte),
            listOf(ItemImageExport().apply { id = "list-t"; image = "aW1n" })))

        // The new id appearing in storage marks the end of the import.
        waitFor("reception") { ItemDatabaseReader.getAllItems().any { it.id == "list-t" } }
        val gratin = dbItem("list-g")!!
        // 0 stored plus 3 received gives 3, and the added date moves past the old one.
        assertEquals(3, gratin.quantity)
        assertTrue(gratin.addedDate!! > before)
        val received = dbItem("list-t")!!
        // A new item is stored without its end date or wanted flag, but with its image.
        assertNull(received.endDate)
        assertFalse(received.isInWantedList!!)
        assertEquals("aW1n", ItemDatabaseReader.getItemImageById("list-t")?.image)
        assertEquals(setOf("Tarte", "Gratin", "Soupe"), shownLabels().toSet())
    }

    @Test
    fun sendingNeedsTheSisterAppAndAllSentClearsTheItem() {
        openDb()
        saveItem("list-a", "Cassoulet", quantity = 2) { isToEat = true; endDate = System.currentTimeMillis() }
        launch()
        waitFor("list") { shownLabels() == listOf("Cassoulet") }
        val send = activity.getString(R.string.home_action_send_to_fridge)

        clickRow(listView(), "Cassoulet")
        clickRow(latestDialog().findViewById(R.id.recyclerViewOptions), send)
        // Without the receiving app, the error text appears somewhere in the window and no send
        // intent is started.
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.action_error_app_not_installed)))
        assertTrue(started().none { it.action == "fr.ralrovia.myfridge.SEND_ITEM" })

        installSister()
        clickRow(listView(), "Cassoulet")
        clickRow(latestDialog().findViewById(R.id.recyclerViewOptions), send)
        val sending = latestDialog()
        // One tap on more sends the whole stock of 2.
        sending.findViewById<View>(R.id.button_more)!!.performClick()
        sending.findViewById<View>(R.id.button_validation)!!.performClick()
        idle()
        val sent = Gson().fromJson(started().single().getStringExtra(Intent.EXTRA_TEXT), JsonDataParser::class.java)
        assertEquals(2, sent.items.single().quantity)
        val left = dbItem("list-a")!!
        // Sending everything leaves 0, clears the end date and removes the to-eat mark.
        assertEquals(0, left.quantity)
        assertNull(left.endDate)
        assertFalse(left.isToEat!!)
    }

    @Test
    fun descendingComparatorsReverseTheirAscendingTwins() {
        // Each key has distinct values (quantities 1, 3, 2 and labels b, a, c), so reversing the
        // ascending order gives a single expected order.
        val items = listOf(1 to "b", 3 to "a", 2 to "c").map { (n, label) ->
            Item().apply { this.label = label; type = "T"; quantity = n; addedDate = n.toLong(); endDate = n.toLong() }
        }
        listOf(AddedDateAscendingComparator<Item>() to AddedDateDescendingComparator<Item>(), EndDateAscendingComparator<Item>() to EndDateDescendingComparator<Item>(),
            NameAscendingComparator<Item>() to NameDescendingComparator<Item>(), QuantityAscendingComparator<Item>() to QuantityDescendingComparator<Item>())
            .forEach { (ascending, descending) -> assertEquals(items.sortedWith(ascending).reversed(), items.sortedWith(descending)) }
    }

    /**
     * Collects the text of every TextView under the view, depth first, so a message can be found
     * without knowing its id.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
