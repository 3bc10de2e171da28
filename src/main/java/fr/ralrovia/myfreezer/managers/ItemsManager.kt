/*
 * Keeps one in-memory list of freezer items, filled from ItemDatabaseReader, and answers queries
 * over it: category and type filters, expiry lookups and reminder checks. State lives in the
 * companion, so every caller shares the same list. Reminder checks first call initLocalItemsWithDb
 * so the list is filled, then flag matching items, save each through DatabaseManager and return
 * the changed ones. The toggle methods find an item by id in the list, clear its onlineSynchDate,
 * save it and show a snack.
 */
package fr.ralrovia.myfreezer.managers

import android.content.Context
import android.text.format.DateUtils
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import java.text.Normalizer
import java.util.Calendar
import kotlin.concurrent.thread

class ItemsManager{

    /**
     * Contains all items in cache.<br>
     * It is not recommended to modify getAllItems() outside of this class.<br>
     * To make sure that getAllItems() contains the latest data, init method should be called upper of the pile.<br>
     * Else functional behavior is undefined.
     */
    companion object {

        const val PRELOAD_SIZE = 100

        /**
         * The single cache; getAllItems hands out this very list, so anything a caller adds or
         * removes changes the cache for everyone.
         */
        private val items = mutableListOf<Item>()

        private var allItemTypes: List<String> = emptyList()

        fun getAllItems(): MutableList<Item> = items

        /**
         * Loads in two steps so the UI can show items early: the first PRELOAD_SIZE rows, then
         * onPreload, then up to 5000 more, then onInitCompleted. When the cache already holds
         * items, only onInitCompleted fires and onPreload is never called.
         */
        fun init(listener: ItemsListener) {
            if (getAllItems().isEmpty()) {
                val limit100 = Pair(PRELOAD_SIZE, 0)
                items.addAll(ItemDatabaseReader.getAllItems(limit100))
                listener.onPreload()
                // The second value here is PRELOAD_SIZE where the first read used 0, so the second
                // read is set to continue after the first 100 rows.
                val limit5000 = Pair(5000, PRELOAD_SIZE)
                items.addAll(ItemDatabaseReader.getAllItems(limit5000))
                listener.onInitCompleted()
            } else {
                listener.onInitCompleted()
            }
        }

        /**
         * Locked on the companion so two reloads cannot interleave their clear and addAll. Without
         * forceUpdate the database is read only when the cache is empty, so a list filled by init
         * stays as it is.
         */
        @Synchronized
        fun initLocalItemsWithDb(forceUpdate:Boolean = false) {
            if (forceUpdate){
                items.clear()
                items.addAll(ItemDatabaseReader.getAllItems())
            }else {
                if (getAllItems().isEmpty()) {
                    //first time items are loaded
                    items.addAll(ItemDatabaseReader.getAllItems())
                }
            }
        }

        fun checkEndDateLimit(weeksPrefs: Int): List<Item>{
            LogManager.logDebug("checkEndDateLimit - prefValue:$weeksPrefs")
            // The window in milliseconds, for example 2 weeks gives 2 × 604,800,000 =
            // 1,209,600,000 ms.
            val endDateLimit = DateUtils.WEEK_IN_MILLIS * weeksPrefs
            initLocalItemsWithDb()
            val itemsChanged = mutableListOf<Item>()
            // Selects an item when now is after endDate minus the window and still before endDate.
            // The item must also have isToEat exactly false, so a null flag is skipped. Each
            // selected item is saved and returned.
            getAllItems().filter{it.endDate != null}.forEach { item->
                if (item.endDate!!-endDateLimit < DateManager.getCurrentTimestamp() && DateManager.getCurrentTimestamp() < item.endDate!! && item.isToEat == false){
                    //Move it to eat list
                    item.isToEat = true
                    DatabaseManager.getInstance().createAndSaveDocument(item.map)
                    itemsChanged.add(item)
                }
            }
            return itemsChanged
        }

        const val LAST_REMINDER_WEEK=1
        fun checkForLastWeekReminder(): List<Item>{
            initLocalItemsWithDb()
            val itemsChanged = mutableListOf<Item>()
            val currentDate = DateManager.getCurrentDate()
            // A null lastWeekReminderDone counts as not done, so such items are checked. Items
            // already marked are left out.
            getAllItems().filter{it.endDate != null && it.lastWeekReminderDone!=true}.forEach { item->
                val daysBetweenEndDateAndCurrentDate = DateManager.getDaysNumberBetweenDates(currentDate.time, item.endDate!!)
                // Any day count from 0 to 7 inclusive selects the item. The flag set just below
                // keeps it from being selected on a later call.
                if (daysBetweenEndDateAndCurrentDate>=0 && daysBetweenEndDateAndCurrentDate<=7){
                    //Set reminderDone so that it will not be reached again
                    item.lastWeekReminderDone = true
                    //Move it to eat list
                    item.isToEat = true
                    DatabaseManager.getInstance().createAndSaveDocument(item.map)
                    itemsChanged.add(item)
                }

            }
            return itemsChanged
        }

        const val LAST_REMINDER_DAY=1
        fun checkForLastDayReminder(): List<Item>{
            initLocalItemsWithDb()
            val itemsChanged = mutableListOf<Item>()
            val currentDate = Calendar.getInstance()
            getAllItems().filter{it.endDate != null}.forEach { item->
                val endDate = Calendar.getInstance()
                // endDate is never null after the filter, so the 0L fallback is not reached.
                endDate.timeInMillis = (item.endDate ?: 0L)
                // Nothing filters on flags here, so an item that passes the one-day test is saved
                // and returned again on every call. It also sets lastWeekReminderDone, which keeps
                // the weekly check from picking it later.
                if (DateManager.isDayBeforeByDayNumber(endDate,currentDate,LAST_REMINDER_DAY)){
                    item.isToEat = true
                    item.lastWeekReminderDone = true
                    DatabaseManager.getInstance().createAndSaveDocument(item.map)
                    itemsChanged.add(item)
                }
            }
            return itemsChanged
        }

        fun getAllExpiredItems(): List<Item>{
            initLocalItemsWithDb()
            val listToReturn = mutableListOf<Item>()
            val currentDate = DateManager.getCurrentDate()
            getAllItems().filter{it.endDate != null}.forEach { item->
                val daysBetweenEndDateAndCurrentDate = DateManager.getDaysNumberBetweenDates(currentDate.time, item.endDate!!)
                // A count of zero is included, so items whose end date falls on the same day count
                // are returned as expired.
                if (daysBetweenEndDateAndCurrentDate<=0){
                    listToReturn.add(item)
                }

            }
            return listToReturn
        }

        fun getAllItemsByCategory(category:NAV_CATEGORIES): List<Item>{
            return when (category) {
                NAV_CATEGORIES.All -> {
                    // The sort key is type then label, for example "Meat:Beef". A null type prints
                    // as "null" inside the template, so such items sort among the n's.
                    getAllItems().sortedBy { "${it.type}:${it.label}" }
                }
                NAV_CATEGORIES.ToEat -> {
                    getAllToEatItems().sortedBy { "${it.type}:${it.label}" }
                }
                NAV_CATEGORIES.WantedList -> {
                    getAllWantedItems().sortedBy { "${it.type}:${it.label}" }
                }
                NAV_CATEGORIES.AlreadyOpen -> {
                    getAllAlreadyOpenItems().sortedBy { "${it.type}:${it.label}" }
                }
                NAV_CATEGORIES.PreviousItems -> {
                    getAllPreviousItems().sortedBy { "${it.type}:${it.label}" }
                }
            }
        }

        fun filterItemsByType(type:String,items:List<Item>):List<Item>{
            return items.filter { it.type == type }
        }

        fun getItemImageOfItem(item: Item): ItemImage? {
            // Uses the image already attached to the item and reads the database only when there
            // is none. A null id is passed as an empty string.
            return item.itemImage ?: ItemDatabaseReader.getItemImageById(item.id?:"")
        }

        fun getAllCurrentItems(): List<Item>{
            // A null quantity counts as current. getAllPreviousItems needs exactly 0, so a
            // null-quantity item is never previous.
            return getAllItems().filter { it.quantity==null || it.quantity !=0 }
        }

        fun getAllWantedItems(): List<Item>{
            return getAllItems().filter { it.isInWantedList==true }
        }

        fun getAllToEatItems(): List<Item>{
            return getAllItems().filter { it.isToEat==true }
        }

        fun getAllAlreadyOpenItems(): List<Item>{
            return getAllItems().filter { it.isOpen==true }
        }

        fun getAllPreviousItems(): List<Item>{
            return getAllItems().filter { it.quantity==0 }
        }

        fun getAllItemTypes(): List<String>{
            // A null type becomes "", which appears once in the result and sorts first.
            return getAllItems().map { it.type?:"" }.distinct().sorted()
        }

        fun getAllItemsByType(type:String): List<Item>{
            return getAllItems().filter { it.type == type }
        }

    /***
     * Update isToEat parameter of an item to the given value
    */
    fun setToEatByItemId(context:Context, itemId:String, enable: Boolean){
        // Only the first item with this id is changed. An unknown id does nothing and shows no
        // snack.
        val item = getAllItems().firstOrNull { it.id == itemId }
        if (item != null){
            // The change is saved with no sync date. The same step is repeated in the wanted-list
            // and already-open toggles.
            item.onlineSynchDate = null
            item.isToEat = enable
            DatabaseManager.getInstance().createAndSaveDocument(item.map)
            if (enable){
                DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_set_to_eat_done))
            }else{
                DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_remove_to_eat_done))
            }
        }
    }

        fun setToWantedListByItemId(context:Context,itemId:String,enable: Boolean){
            val item = getAllItems().firstOrNull { it.id == itemId }
            if (item != null){
                item.onlineSynchDate = null
                item.isInWantedList = enable
                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                if (enable){
                    DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_set_wanted_done))
                }else{
                    DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_remove_wanted_done))
                }
            }
        }

        fun setToAlreadyOpenByItemId(context:Context, itemId:String, enable: Boolean){
            val item = getAllItems().firstOrNull { it.id == itemId }
            if (item != null){
                item.onlineSynchDate = null
                item.isOpen = enable
                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                if (enable){
                    DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_set_already_open_done))
                }else{
                    DisplayerManager.showShortSnack(item.label+" "+context.getString(R.string.action_remove_already_open_done))
                }
            }
        }

        fun clearOnlineSynchData(){
            // Runs on a new thread and returns at once, so callers cannot tell when every item has
            // been saved.
            thread {
                // A copy is walked, so a reload of the cached list meanwhile does not break the loop.
                getAllItems().toList().forEach {
                    it.onlineSynchDate = null
                    DatabaseManager.getInstance().createAndSaveDocument(it.map)
                    // For an item with no attached image this may read the database once per item.
                    val img = getItemImageOfItem(it)
                    img?.onlineSynchDate = null
                    if (img != null){
                        DatabaseManager.getInstance().createAndSaveDocument(img.map)
                    }
                }
            }
        }

        /**
         * Drops the accents of lowercase and uppercase letters alike ("Pâté" gives "Pate").
         */
        fun removeAccents(name: String): String {
            // NFD splits a letter such as é into e plus a combining mark, and \p{Mn} removes those
            // marks. Letters with no decomposition, such as ø or ß, are kept unchanged.
            return Normalizer.normalize(name, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
        }

    }

    /**
     * Callbacks from init. They are invoked on whatever thread called init.
     */
    interface ItemsListener{

        /**
         * Called once the first items are preloaded, before the whole list is loaded.
         */
        fun onPreload()

        /**
         * When all items are loaded.
         */
        fun onInitCompleted()

    }

    /**
     * Each value picks one branch of getAllItemsByCategory, which sorts the result the same way
     * for every category.
     */
    enum class NAV_CATEGORIES{
        All,
        ToEat,
        WantedList,
        AlreadyOpen,
        PreviousItems
    }

    enum class SaveKeys{
        ListViewType
    }

}
