package fr.ralrovia.myfreezer.managers

import com.google.android.gms.tasks.OnSuccessListener

import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Passes the upload result on to the shared success handler together with the counters. The
 * counters are IntRef objects, so every listener in one batch updates the same counts.
 */
class ItemUploadSuccessListener(
    private val item: Item,
    private val time: Long,
    private val successCount: Ref.IntRef,
    private val manager: FirestoreManager,
    private val listener: FirestoreManager.FirestoreUploadListener,
    private val total: Int,
    private val errorCount: Ref.IntRef
) :
    OnSuccessListener<Void?> {
    override fun onSuccess(aVoid: Void?) {
        onUploadSuccess(item, time, successCount, manager, listener, total, errorCount, aVoid)
    }
}

/**
 * The shared success handler: as the upload's inline handler does, the local copy is marked synced
 * with the upload time and saved, then the batch totals are checked, on a new thread.
 */
fun onUploadSuccess(
    item: Item,
    time: Long,
    successCount: Ref.IntRef,
    manager: FirestoreManager,
    listener: FirestoreManager.FirestoreUploadListener,
    total: Int,
    errorCount: Ref.IntRef,
    aVoid: Void?
) {
    thread {
        item.onlineSynchDate = time
        DatabaseManager.getInstance().createAndSaveDocument(item.map)
        successCount.element += 1
        manager.checkUploadState(listener, total, successCount.element, errorCount.element)
    }
}
