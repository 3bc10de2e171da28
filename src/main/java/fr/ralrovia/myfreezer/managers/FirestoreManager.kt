/*
 * Keeps the local items and item images in step with one Firestore collection per user, and can
 * delete or mark cloud documents for removed items. A repeating coroutine starts a pass when none
 * is running and the last download is at least 20 seconds old. The download fetches documents
 * stamped after the last download, removes locally those marked removed and saves the rest. Its
 * listener then starts the upload of every local item and image that has no sync date yet.
 * isCompleteJobRunning is shared by the job and both listeners, and is cleared by the end of the
 * upload, by a failure callback or by stopCloudSynch.
 */
package fr.ralrovia.myfreezer.managers

import android.app.Activity
import android.content.Context
import androidx.core.content.edit
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import fr.ralrovia.myfreezer.BuildConfig
import fr.ralrovia.myfreezer.database.DatabaseConstants
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.DatabaseModels
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Meant to be reached through getInstance so that the job, the flags and the lock used by the
 * upload callbacks are shared.
 */
class FirestoreManager {

    companion object {
        private var instance: FirestoreManager? = null

        /**
         * Creates the shared instance on the first call and returns that same instance afterwards.
         */
        fun getInstance() : FirestoreManager{
            if (instance == null) {
                instance = FirestoreManager()
            }
            return instance?: FirestoreManager()
        }

        const val COLLECTION_ITEM_ID = "item_collection"
        const val COLLECTION_ITEM_IMAGE_ID = "item_image_collection"
        const val INTERVAL_SEC_BETWEEN_SYNCH = 20
        const val DEFAULT_DELAY_BEFORE_PROCESS_SEC = 3
    }

    /**
     * Set when an upload with at least one document begins, and cleared in checkUploadState once
     * every write has reported back.
     */
    internal var isUploadingToFirestore = false
    internal var isDownloadingToFirestore = false
    /**
     * Guards the periodic job so that a new pass does not start while one is running.
     */
    internal var isCompleteJobRunning = false
    // Stored in addedDate to mark a cloud document as removed
    internal val ITEM_REMOVED_VALUE = -1

    /**
     * Null when no job runs; startCloudSynchJob creates a job only while this is null, so repeated
     * starts are ignored until stopCloudSynch clears it.
     */
    private var cloudCompleteSynchJob : Job? = null


    /**
     * The job keeps the application context rather than the activity, since it outlives this call
     * and reads preferences on every tick.
     */
    fun startCloudSynchJob(activity: Activity, listener: FirestoreListener ,intervalInSec : Int) {
        if (cloudCompleteSynchJob == null) {
            val context = activity.applicationContext
            cloudCompleteSynchJob = createCloudCompleteSynchJob(context, listener ,intervalInSec)
            LogManager.logDebug("cloudCompleteSynchJob is started !")
        }
    }

    /**
     * Cancelling ends the loop at its next delay, but a download or upload already running on its
     * own threads carries on and can still call the listener. Clearing isCompleteJobRunning lets a
     * later start begin a pass on its first tick.
     */
    fun stopCloudSynch() {
        cloudCompleteSynchJob?.cancel()
        cloudCompleteSynchJob = null
        isCompleteJobRunning = false
        LogManager.logDebug("cloudCompleteSynchJob is cancelled !")
    }

    /**
     * Deletes each listed document from the user's collection without waiting for or checking the
     * result. Ids are skipped when no collection id can be found, and the catch only sees
     * exceptions thrown while issuing the request.
     */
    fun deleteDocuments(context: Context, docIdList: List<String>) {
        val db = Firebase.firestore
        docIdList.forEach {
            try {
                val userCloudId = getUserCollectionId(context)?:return@forEach
                db.collection(userCloudId).document(it)
                    .delete()
            }catch (e : Exception){
                LogManager.logDebug("Cloud error - deleteDocuments $it - ${e.message}")
            }
        }

    }

    /**
     * Instead of deleting, overwrites each item's document with addedDate set to
     * ITEM_REMOVED_VALUE and a new onlineSynchDate, so the download query on other devices picks
     * it up and removes the item there. Runs on a new thread. An empty list reports
     * onUploadDone(0,0,0) at once; otherwise onUploadDone(0,0,0) is called once per written
     * document.
     */
    fun indicateDocumentAsDeleted(context: Context, listener: FirestoreUploadListener, items: List<Item>, uploadSuccessTime: Long) {
        thread {

            val db = Firebase.firestore
            if(items.isEmpty()){
                listener.onUploadDone(0,0,0)
                return@thread
            }
            try {
                items.forEach {
                    val docData : MutableMap<String, Any?> = it.map

                    docData[Item.Companion.KEYS.addedDate.name] = ITEM_REMOVED_VALUE
                    // Must be later than the other devices' last download date, or their
                    // whereGreaterThan query will not return this document.
                    docData[Item.Companion.KEYS.onlineSynchDate.name] = uploadSuccessTime

                    // Without a collection id the listener gets one onFail and the remaining items
                    // are not written; writes already sent for earlier items go on.
                    val userCloudId = getInstance().getUserCollectionId(context)?:run {
                        listener.onFail("no cloud id")
                        return@thread
                    }

                    db.collection(userCloudId).document(it.getIdWithTableName())
                        .set(docData)
                        .addOnSuccessListener {
                            listener.onUploadDone(0,0,0)
                        }
                        .addOnFailureListener {
                            listener.onFail("error")
                        }
                }
            }catch (e : Exception){
                LogManager.logDebug("indicateDocumentAsDeleted exception Item : ${e.message}")
                listener.onFail(e.message ?: "")
            }

        }
    }

    /**
     * Returns the stored id when it is not empty. Otherwise it builds one from the signed-in
     * user's uid, which also stores it, and returns null when nobody is signed in.
     */
    internal fun getUserCollectionId(context: Context) : String?{
        val userCloudId = PreferencesManager.getCloudDbId(context)
        if(userCloudId!=""){
            return userCloudId
        }else{
            val userUid = Firebase.auth.currentUser?.uid
            userUid?.let {
               return createUserCollectionId(context, userUid)
            }
        }
        return null
    }

    fun createUserCollectionId(context: Context, userUid : String) : String{
        // Example: application id a.b.c and uid U1 give b.c_U1; with no dot in the id,
        // substringAfter returns the whole id.
        val packageNameEnd = BuildConfig.APPLICATION_ID.substringAfter(".")
        val newCloudId = "${packageNameEnd}_${userUid}"
        // edit from core-ktx applies the change asynchronously, so the value is in the in-memory
        // preferences at once but reaches disk later.
        PreferencesManager.getSharedPref(context).edit {putString(PreferencesManager.USER_CLOUD_ID_ALIAS,newCloudId)}
        return newCloudId
    }


    /**
     * The coroutine checks at once and then every intervalInSec seconds. NonCancellable.isActive
     * is always true, so the loop ends only when delay throws on cancellation.
     */
    private fun createCloudCompleteSynchJob(context: Context, listener: FirestoreListener ,intervalInSec : Int): Job {
        return CoroutineScope(Dispatchers.Default).launch {
            while (NonCancellable.isActive) {
                val lastDownloadSynchDate = PreferencesManager.getLastDownloadSynchDate(context)
                val forceDownloadIntervalSec = 20
                // Example: a last download at 100000 ms and now at 115000 ms give 15000, below
                // 20000, so this tick skips; from 120000 ms a pass starts.
                val isForceDownload =
                    System.currentTimeMillis() - lastDownloadSynchDate >= 1000 * forceDownloadIntervalSec
                if (!isCompleteJobRunning && isForceDownload) {
                    // Set before anything asynchronous starts, so the next tick cannot start a
                    // second pass while this one waits on the network.
                    isCompleteJobRunning = true
                    val uploadListener = object : FirestoreUploadListener {
                        override fun onFail(msg: String) {
                            isCompleteJobRunning = false
                            LogManager.logDebug("Upload error - $msg")
                            listener.onFail(msg)
                        }
                        override fun onSynchStart() {
                            listener.onUploadStart()
                        }
                        override fun onUploadDone(total: Int, success: Int, fails: Int) {
                            LogManager.logDebug("CLOUD UPLOAD done tt:$total success:$success fails:$fails")
                            listener.onUploadDone(success)
                            isCompleteJobRunning = false
                        }

                    }
                    val downloadListener = object : FirestoreDownloadListener{
                        override fun onSynchStart() {
                            listener.onDownloadStart()
                        }
                        override fun onDownloadDone(
                            removedItemsId: List<String>,
                            newItemsDownloaded: List<Item>,
                            newItemImages: List<ItemImage>,
                            downloadStartTime : Long
                        ) {
                            listener.onDownloadDone(removedItemsId, newItemsDownloaded, newItemImages)
                            // The upload runs only after a successful download and stamps
                            // documents with the download start time, which is also stored as the
                            // last download date. Since the next query asks for dates strictly
                            // greater, this device does not fetch its own uploads back.
                            manageItemsForFirestoreUpload(context, uploadListener, downloadStartTime)
                        }
                        override fun onFail(msg: String) {
                            isCompleteJobRunning = false
                            LogManager.logDebug("Download error - $msg")
                            listener.onFail(msg)
                        }
                    }
                    manageItemsForFirestoreDownload(context, downloadListener)
                }
                delay(1000L * intervalInSec)
            }
        }
    }

    /**
     * onSynchStart runs on the caller's thread. The query is issued from a new thread, and
     * Firestore delivers its success and failure callbacks on the main thread, so the success path
     * starts another thread for the database work; onDownloadDone is therefore called from a
     * background thread.
     */
    internal fun manageItemsForFirestoreDownload(context: Context, listener: FirestoreDownloadListener) {
        listener.onSynchStart()
        isDownloadingToFirestore = true
        val db = Firebase.firestore
        thread {
            val lastDownloadSynchDate = PreferencesManager.getLastDownloadSynchDate(context)
            // Taken before the query so that it can become the next last download date and the
            // upload stamp.
            val startSynchTime = System.currentTimeMillis()
            try {
                // With no one signed in and no stored id, the pass fails so the job can run again.
                val userCloudId = getInstance().getUserCollectionId(context)?:run {
                    listener.onFail("no cloud id")
                    return@thread
                }
                db.collection(userCloudId)
                    .whereGreaterThan(Item.Companion.KEYS.onlineSynchDate.name, lastDownloadSynchDate)
                    .get()
                    .addOnSuccessListener { result ->
                        thread {
                            val docData = ArrayList<Map<String, Any>>()
                            val itemsList = ArrayList<Item>()
                            val itemImagesList = ArrayList<ItemImage>()
                            val removedItemsId = ArrayList<String>()
                            for (document in result) {
                                val newDoc = document.data
                                // Firestore returns stored integers as Long, so both sides are
                                // compared as strings. Documents of other tables go to the else
                                // branch whatever their addedDate.
                                val doRemoveIt = newDoc[Item.Companion.KEYS.addedDate.name].toString() == ITEM_REMOVED_VALUE.toString()
                                && newDoc[DatabaseConstants.Companion.KEYS.tableName.name] == DatabaseModels.TABLE_NAMES.Item.name
                                if (doRemoveIt) {
                                    val removedItem = Item().fromMap(newDoc)
                                    // A removed document without an id is reported with an empty
                                    // id.
                                    val removedItemId = removedItem.id?:""
                                    removedItemsId.add(removedItemId)
                                    removedItem.removeFromDatabase()
                                }else{
                                    // Every document that is not removed is saved, but only Item
                                    // and ItemImage documents appear in the lists passed to the
                                    // listener.
                                    docData.add(newDoc)
                                    val tblName = newDoc[DatabaseConstants.Companion.KEYS.tableName.name]
                                    if (tblName == DatabaseModels.TABLE_NAMES.Item.name) {
                                        val newItem: Item = Item().fromMap(newDoc)
                                        itemsList.add(newItem)
                                    } else if (tblName == DatabaseModels.TABLE_NAMES.ItemImage.name) {
                                        val newItemImage: ItemImage = ItemImage().fromMap(newDoc)
                                        itemImagesList.add(newItemImage)
                                    }
                                }

                            }
                            // Saving happens after the loop, so removals are applied locally
                            // before any new document is written.
                            docData.forEach { data: Map<String, Any> ->
                                DatabaseManager.getInstance().createAndSaveDocument(data)
                            }

                            // It is written only after every downloaded document has been saved
                            // locally.
                            PreferencesManager.getSharedPref(context).edit { putLong(PreferencesManager.LAST_DOWNLOAD_SYNCH_DATE_ALIAS, startSynchTime) }
                            isDownloadingToFirestore = false
                            listener.onDownloadDone(removedItemsId,itemsList, itemImagesList, startSynchTime)

                        }

                    }
                    .addOnFailureListener { exception ->
                        LogManager.logDebug("Error getting documents. :${exception.message}")
                        // Runs on the main thread and skips the sync date update, so the same
                        // range is queried again on the next pass.
                        listener.onFail(exception.message?:"")
                    }
            }catch (e : Exception){
                LogManager.logDebug("manageItemsForFirestoreDownload exception :${e.message}")
            }
        }
    }

    /**
     * Runs on a new thread. Only items whose onlineSynchDate is null are sent, and an image is
     * sent only when its item is among them and the image has no sync date itself; images of
     * already synced items are not looked at. With nothing to send, onUploadDone(0,0,0) ends the
     * pass at once.
     */
    internal fun manageItemsForFirestoreUpload(context: Context, listener: FirestoreUploadListener, uploadSynchTime : Long) {
        val db = Firebase.firestore

        thread {
            val items = ItemsManager.getAllItems()

            val itemsNeedToBeUploaded = items.filter { it.onlineSynchDate == null }
            val itemImagesNeedToBeUploaded = ArrayList<ItemImage>()
            itemsNeedToBeUploaded.forEach {
                val itemImage = ItemsManager.getItemImageOfItem(it)?:return@forEach
                val isNewItem = itemImage.onlineSynchDate == null
                if(isNewItem) itemImagesNeedToBeUploaded.add(itemImage)
            }

            // Example: two pending items, one of them with a pending image, give 3, the number
            // checkUploadState waits for.
            val totalOfItemsToUpload = itemsNeedToBeUploaded.size + itemImagesNeedToBeUploaded.size
            if (totalOfItemsToUpload != 0) {
                isUploadingToFirestore = true
                listener.onSynchStart()
                // These locals are captured by the callbacks below and changed only while holding
                // the manager's lock.
                var successNumber = 0
                var failNumber = 0

                itemsNeedToBeUploaded.forEach { item ->

                    val docData = item.map

                    docData[Item.Companion.KEYS.onlineSynchDate.name] = uploadSynchTime

                    try {
                        val userCloudId = getInstance().getUserCollectionId(context)?:return@forEach
                        // set replaces the whole document, so the cloud copy matches the local map
                        // plus the new sync date.
                        val task = db.collection(userCloudId).document(item.getIdWithTableName()).set(docData)

                        task.addOnSuccessListener {
                            // Success callbacks arrive on the main thread, so the local save moves
                            // to a new thread. Storing the sync date locally keeps the item out of
                            // the next upload.
                            thread {
                                item.onlineSynchDate = uploadSynchTime
                                DatabaseManager.getInstance().createAndSaveDocument(item.map)
                                synchronized(this@FirestoreManager) {
                                    successNumber += 1
                                    checkUploadState(listener, totalOfItemsToUpload, successNumber, failNumber)
                                }
                            }
                        }
                        // A failed write leaves the local onlineSynchDate null, so the item is
                        // tried again on a later pass.
                        task.addOnFailureListener {
                            synchronized(this@FirestoreManager) {
                                failNumber += 1
                                checkUploadState(listener, totalOfItemsToUpload, successNumber, failNumber)
                            }
                        }
                    }catch (e : Exception){
                        LogManager.logDebug("manageItemsForFirestoreUpload exception Item : ${e.message}")
                    }
                }
                itemImagesNeedToBeUploaded.forEach { image ->

                    val docData = image.map

                    docData[ItemImage.Companion.KEYS.onlineSynchDate.name] = uploadSynchTime

                    try {
                        val  userCloudId = getInstance().getUserCollectionId(context)?:return@forEach
                        db.collection(userCloudId).document(image.getIdWithTableName()).set(docData)
                            .addOnSuccessListener {
                                thread {
                                    image.onlineSynchDate = uploadSynchTime
                                    DatabaseManager.getInstance().createAndSaveDocument(image.map)
                                    synchronized(this@FirestoreManager) {
                                        successNumber += 1
                                        checkUploadState(listener, totalOfItemsToUpload, successNumber, failNumber)
                                    }
                                }
                            }
                            .addOnFailureListener {
                                synchronized(this@FirestoreManager) {
                                    failNumber += 1
                                    checkUploadState(listener, totalOfItemsToUpload, successNumber, failNumber)
                                }
                            }
                    }catch (e : Exception){
                        LogManager.logDebug("manageItemsForFirestoreUpload exception ItemImage : ${e.message}")
                    }
                }
            }else{
                listener.onUploadDone(0,0,0)
            }
        }
    }

    /**
     * Synchronized so that the callbacks from the several upload threads check the totals one at a
     * time; they count their result under the same lock before calling it.
     */
    @Synchronized
    internal fun checkUploadState(listener: FirestoreUploadListener, totalOfItemsToUpload: Int, successNumber: Int, failNumber: Int) {
        // Each callback raises one counter and calls this under the same lock, so the sum equals
        // the total for exactly one call, the last. Example: total 3 with results success, fail,
        // success reaches 3 only on the third, giving onUploadDone(3, 2, 1). That call may come
        // from a background thread or from the main thread.
        if (successNumber + failNumber == totalOfItemsToUpload) {
            isUploadingToFirestore = false
            listener.onUploadDone(totalOfItemsToUpload, successNumber, failNumber)
        }
    }

    /**
     * Receives the results of the periodic job. onUploadDone gets only the success count, and
     * onFail may come from either the download or the upload.
     */
    interface FirestoreListener {
        fun onUploadStart()
        fun onUploadDone(itemNumber: Int)
        fun onDownloadDone(removedItemsId: List<String>, newItemsDownloaded: List<Item>, newItemImagesDownloaded: List<ItemImage>)
        fun onDownloadStart()
        fun onFail(msg: String)
    }

    interface FirestoreUploadListener {
        /**
         * Empty by default; the upload calls it only when at least one document is to be sent.
         */
        fun onSynchStart() { }
        fun onUploadDone(total: Int, success: Int, fails: Int)
        fun onFail(msg: String)
    }
    interface FirestoreDownloadListener {
        fun onSynchStart()
        /**
         * downloadStartTime is the time taken before the query, handed on as the upload stamp.
         */
        fun onDownloadDone(removedItemsId: List<String>, newItemsDownloaded: List<Item>, newItemImages: List<ItemImage>, downloadStartTime : Long)
        fun onFail(msg: String)
    }

}
