/*
 * Drives the cloud account dialog and the sync job against Firebase auth and Firestore, and checks
 * the screens, the stored preferences, the local database and the cloud documents. Every test
 * starts and ends with the sync stopped and no user signed in, so accounts and scheduled passes do
 * not carry from one test to the next. Mail addresses, ids and labels carry a nanoTime suffix, so
 * each run creates fresh accounts and documents. Firebase tasks become blocking through await, and
 * single sync passes are observed through the Pass listener, which records the upload count, the
 * download results or the failure message.
 */
package fr.ralrovia.myfreezer

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.managers.AppManager
import fr.ralrovia.myfreezer.managers.FirestoreManager
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.ui.dialogs.CloudConnectionDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs 17 (cloud account from the toolbar) and 18 (cloud sync), with the account-creation limits
 * of CloudConnectionDialog and FirestoreManager's upload/download bookkeeping.
 */
class CloudJobsTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read returns the application of the current
     * Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Taken once per test instance and appended to mails, ids and labels, so they differ from any
     * left in the cloud by earlier runs.
     */
    private val run = System.nanoTime()

    @Before
    fun signedOut() {
        // The sync is stopped before the sign-out, so no pass started by an earlier test keeps
        // running while the account changes.
        FirestoreManager.getInstance().stopCloudSynch()
        Firebase.auth.signOut()
        // Stored as true before every test, so each test starts from the same value whatever an
        // earlier test left.
        PreferencesManager.setCloudInfoDialogValue(app, true)
    }

    @After
    fun signOut() {
        FirestoreManager.getInstance().stopCloudSynch()
        Firebase.auth.signOut()
    }

    /**
     * Blocks until the Task is complete, whether it succeeded, failed or was cancelled, then
     * returns the same task. Reading result from a failed task throws, which fails the test.
     */
    private fun <T> await(task: Task<T>): Task<T> = task.also { t -> waitFor("task") { t.isComplete } }

    /**
     * Creates a Firebase user, which also signs it in, with the same password the dialog tests
     * submit. The !! fails the test if the result carries no user.
     */
    private fun newAccount(mail: String) = await(Firebase.auth.createUserWithEmailAndPassword(mail, "secret1")).result.user!!

    /**
     * Clicks the toolbar cloud action and returns the newest dialog. The cast fails if the click
     * opened any other dialog.
     */
    private fun openCloudDialog(): CloudConnectionDialog {
        activity.findViewById<View>(R.id.action_cloud).performClick()
        idle()
        return ShadowDialog.getLatestDialog() as CloudConnectionDialog
    }

    /**
     * Fills both fields and clicks validate. idle runs afterwards, so the caller sees the state
     * after the click has been handled.
     */
    private fun Dialog.submit(mail: String, password: String) {
        view<EditText>(R.id.editText_mail).setText(mail)
        view<EditText>(R.id.editText_password).setText(password)
        view<View>(R.id.button_validation).performClick()
        idle()
    }

    /**
     * The newest dialog as an AppCompat AlertDialog, which is how the confirmation and message
     * popups opened over the cloud dialog are read.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * android.R.id.message is the standard message view of an AlertDialog.
     */
    private fun message() = latest().view<TextView>(android.R.id.message).text.toString()

    /**
     * Maps each document id of the user's collection to its fields, so tests can look up keys such
     * as Item@<id> and ItemImage@<id>.
     */
    private fun cloudDocs(cloudId: String) = await(Firebase.firestore.collection(cloudId).get()).result.associate { it.id to it.data }

    @Test
    fun accountIsCreatedSignedOutAndSignedInFromTheToolbar() {
        launch()
        val mail = "create-$run@example.com"
        val icon = activity.findViewById<View>(R.id.imageView_cloudImage)
        var dialog = openCloudDialog()
        // textView_switch turns the dialog to account creation. Creation first asks for
        // confirmation in a popup that repeats the mail and the password.
        dialog.view<View>(R.id.textView_switch).performClick()
        dialog.submit(mail, "secret1")
        assertEquals(app.getString(R.string.cloud_creation_verification_content, mail, "secret1"), message())
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Creation finishes asynchronously, so the test waits until the app allows syncing and has
        // closed the cloud dialog.
        waitFor("account created and connected") { AppManager.isAuthorizedToSynchData(app) && !dialog.isShowing }
        assertEquals(mail, Firebase.auth.currentUser?.email)
        // The creation counter reads 1 after one creation. The limit test below shows that a count
        // of 2 is refused.
        assertEquals(1, PreferencesManager.getCloudAccountCreationNb(app))
        assertEquals(View.VISIBLE, icon.visibility)

        // While a user is signed in, the same toolbar action opens the dialog in its connected
        // state, and its validation button signs out.
        dialog = openCloudDialog()
        assertEquals(app.getString(R.string.cloud_you_are_connected_with, mail), dialog.view<TextView>(R.id.textView_title).text.toString())
        dialog.view<View>(R.id.button_validation).performClick()
        idle()
        assertNull(Firebase.auth.currentUser)
        // Signing out also clears the cloud activation preference and hides the toolbar cloud
        // icon.
        assertFalse(PreferencesManager.getCloudActivationPref(app))
        assertEquals(View.GONE, icon.visibility)

        // Without the switch, submit signs in. The counter therefore stays at 1.
        openCloudDialog().submit(mail, "secret1")
        waitFor("signed in again") { AppManager.isAuthorizedToSynchData(app) }
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(1, PreferencesManager.getCloudAccountCreationNb(app))
    }

    @Test
    fun signInErrorsAndPasswordResetMail() {
        val mail = "known-$run@example.com"
        // The account is created directly through Firebase and then signed out, so the dialog
        // meets a known mail while no user is current.
        newAccount(mail)
        Firebase.auth.signOut()
        launch()
        val dialog = openCloudDialog()
        val error = dialog.view<TextView>(R.id.textView_error)
        val forgotten = dialog.view<View>(R.id.textView_passwordForgotten)

        // These two cases fail the local checks: a malformed mail puts an error on the mail field,
        // and a too-short password puts one on the password field. The forgotten-password link
        // stays hidden in both.
        dialog.submit("not-a-mail", "secret1")
        assertEquals(app.getString(R.string.cloud_set_correct_email), dialog.view<EditText>(R.id.editText_mail).error?.toString())
        dialog.submit(mail, "short")
        assertEquals(app.getString(R.string.cloud_set_correct_password), dialog.view<EditText>(R.id.editText_password).error?.toString())
        assertEquals(View.GONE, forgotten.visibility)

        // A well-formed but wrong password reaches Firebase. The error text appears
        // asynchronously, and only then is the forgotten-password link shown.
        dialog.submit(mail, "wrong-password")
        waitFor("wrong password told") { error.text.toString() == app.getString(R.string.cloud_connection_password_error) }
        assertEquals(View.VISIBLE, forgotten.visibility)
        assertNull(Firebase.auth.currentUser)
        // The link sends a reset mail to the typed address and confirms it in a message that names
        // that mail.
        forgotten.performClick()
        idle()
        assertEquals(app.getString(R.string.cloud_email_sent_to_veify_spams, mail), message())

        // An address with no account gets its own id error, distinct from the password error, and
        // syncing stays unauthorised.
        dialog.submit("nobody-$run@example.com", "secret1")
        waitFor("unknown account told") { error.text.toString() == app.getString(R.string.cloud_connection_id_error) }
        assertFalse(AppManager.isAuthorizedToSynchData(app))
    }

    @Test
    fun accountCreationIsLimitedToTwoAndOneADay() {
        val used = "used-$run@example.com"
        newAccount(used)
        Firebase.auth.signOut()
        launch()
        val dialog = openCloudDialog()
        dialog.view<View>(R.id.textView_switch).performClick()
        val prefs = PreferencesManager.getSharedPref(app)

        // With the counter forced to 2, the dialog refuses with the max-number message before
        // anything is sent.
        prefs.edit().putInt(PreferencesManager.CLOUD_ACCOUNT_CREATION_NB_ALIAS, 2).commit()
        dialog.submit("third-$run@example.com", "secret1")
        assertEquals(app.getString(R.string.cloud_creation_error_max_number), message())

        // One creation done one hour ago (3 600 000 ms) is refused by the once-a-day rule instead.
        prefs.edit().putInt(PreferencesManager.CLOUD_ACCOUNT_CREATION_NB_ALIAS, 1).commit()
        PreferencesManager.setLastCloudAccountCreationTime(app, System.currentTimeMillis() - 3_600_000)
        dialog.submit("second-$run@example.com", "secret1")
        assertEquals(app.getString(R.string.cloud_creation_error_last_time), message())

        // Moving the last creation back 25 hours (25 × 3 600 000 = 90 000 000 ms, a Long because
        // of the L) clears the daily rule, so the request is sent after confirmation.
        PreferencesManager.setLastCloudAccountCreationTime(app, System.currentTimeMillis() - 25 * 3_600_000L)
        // The mail was already registered by newAccount, so Firebase refuses it. The counter stays
        // at 1 and nobody is signed in, so a refused creation is not counted.
        dialog.submit(used, "secret1")
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val error = dialog.view<TextView>(R.id.textView_error)
        waitFor("mail already used told") { error.text.toString() == app.getString(R.string.cloud_connection_email_already_used) }
        assertEquals(1, PreferencesManager.getCloudAccountCreationNb(app))
        assertNull(Firebase.auth.currentUser)
    }

    @Test
    fun syncJobUploadsTheDeviceItemsAndMergesOtherDevicesChanges() {
        val user = newAccount("sync-$run@example.com")
        // Cloud activation is on and the collection id exists for this uid before launch, so the
        // launched activity runs a sync pass for this user.
        PreferencesManager.setCloudActivation(app, true)
        val cloudId = FirestoreManager.getInstance().createUserCollectionId(app, user.uid)
        openDb()
        // A local item and its image, neither with an onlineSynchDate, so both are due for upload.
        val local = saveItem("local-$run", "Local soup")
        val image = ItemImage().apply { id = local.id; this.image = "bG9jYWwgcGhvdG8=" }
        DatabaseManager.getInstance().createAndSaveDocument(image.map)
        // gone carries an old sync date of 1, so it is not due for upload. Its cloud copy below
        // marks it as removed.
        val gone = saveItem("gone-$run", "Gone cake") { onlineSynchDate = 1L }
        // An item that exists only in the cloud, stamped now, as if another device had saved it.
        val remote = Item().apply {
            id = "remote-$run"; label = "Remote peas"; type = "Légume"; quantity = 2; addedDate = 5L
            isToEat = false; isOpen = false; isInWantedList = false; onlineSynchDate = System.currentTimeMillis()
        }
        val cloud = Firebase.firestore.collection(cloudId)
        await(cloud.document(remote.getIdWithTableName()).set(remote.map))
        // The cloud copy of gone has addedDate -1 and a fresh sync date, which is the same mark
        // indicateDocumentAsDeleted leaves in the next test.
        await(cloud.document(gone.getIdWithTableName()).set(gone.map.apply { put("addedDate", -1); put("onlineSynchDate", System.currentTimeMillis()) }))

        launch()
        val db = DatabaseManager.database!!
        // The upload stamps onlineSynchDate on both local documents. The wait is given 10000
        // because the pass goes over the network.
        waitFor("item and image marked synced", 10000) {
            db.getDocument("Item@${local.id}")?.toMap()?.get("onlineSynchDate") != null
                    && db.getDocument("ItemImage@${local.id}")?.toMap()?.get("onlineSynchDate") != null
        }
        val icon = activity.findViewById<ImageView>(R.id.imageView_cloudImage)
        // When the pass ends, the toolbar icon switches to the sync-done drawable. shadowOf tells
        // which resource the drawable was built from.
        waitFor("sync icon done") { icon.drawable != null && shadowOf(icon.drawable).createdFromResId == R.drawable.icon_synch_done }
        val docs = cloudDocs(cloudId)
        // The stamp written locally is the same value stored in the cloud document.
        assertEquals(db.getDocument("Item@${local.id}")!!.toMap()["onlineSynchDate"], docs["Item@${local.id}"]!!["onlineSynchDate"])
        assertEquals("Local soup", docs["Item@${local.id}"]!!["label"])
        assertEquals(image.image, docs["ItemImage@${local.id}"]!!["image"])

        // The pass offers a refresh action on a snackbar. Clicking it applies the downloaded
        // changes: the remote item is listed and stored, and gone leaves both the list and the
        // database.
        val refresh = activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertEquals(app.getString(R.string.cloud_refresh), (refresh as TextView).text.toString())
        refresh.performClick()
        waitFor("other device's item listed") { shownLabels().contains("Remote peas") }
        assertFalse(shownLabels().contains("Gone cake"))
        assertNull(db.getDocument("Item@${gone.id}"))
        assertEquals("Remote peas", db.getDocument("Item@${remote.id}")?.toMap()?.get("label"))
    }

    @Test
    fun uploadStampsOnlyUnsyncedDataAndAFreshDatabaseDownloadsItBack() {
        val user = newAccount("book-$run@example.com")
        val cloudId = FirestoreManager.getInstance().createUserCollectionId(app, user.uid)
        openDb()
        val unsynced = saveItem("up-$run", "Unsynced jam")
        // synced already carries a sync date of 7. Only the unsynced item and its image are
        // uploaded, which gives the count of 2.
        val synced = saveItem("done-$run", "Synced ham") { onlineSynchDate = 7L }
        val image = ItemImage().apply { id = unsynced.id; this.image = "amFtIHBob3Rv" }
        DatabaseManager.getInstance().createAndSaveDocument(image.map)
        // The items are put into ItemsManager's list, and the assertion on
        // unsynced.onlineSynchDate below shows the pass stamps these in-memory objects.
        ItemsManager.getAllItems().addAll(listOf(unsynced, synced))

        assertEquals(2, synchPass().uploaded)
        var docs = cloudDocs(cloudId)
        assertEquals(setOf("Item@${unsynced.id}", "ItemImage@${unsynced.id}"), docs.keys)
        // A single stamp, the last download sync date saved in preferences, appears on the cloud
        // item, the cloud image, the in-memory item and the local database document.
        val stamp = PreferencesManager.getLastDownloadSynchDate(app)
        assertEquals(stamp, docs["Item@${unsynced.id}"]!!["onlineSynchDate"])
        assertEquals(stamp, docs["ItemImage@${unsynced.id}"]!!["onlineSynchDate"])
        assertEquals(stamp, unsynced.onlineSynchDate)
        assertEquals(stamp, DatabaseManager.database!!.getDocument("Item@${unsynced.id}")!!.toMap()["onlineSynchDate"])

        var marked = false
        // Marks synced as removed in the cloud. Its document gets addedDate -1 and the stamp plus
        // one, and the listener only signals completion.
        FirestoreManager.getInstance().indicateDocumentAsDeleted(app, object : FirestoreManager.FirestoreUploadListener {
            override fun onUploadDone(total: Int, success: Int, fails: Int) { marked = true }
            override fun onFail(msg: String) {}
        }, listOf(synced), stamp + 1)
        waitFor("removal marked") { marked }
        docs = cloudDocs(cloudId)
        assertEquals(-1L, docs["Item@${synced.id}"]!!["addedDate"])
        assertEquals(stamp + 1, docs["Item@${synced.id}"]!!["onlineSynchDate"])

        // Acts like a fresh install: local data is cleared, only synced is saved again with its
        // old date, and the cloud id and last sync date are reset before the next pass.
        DatabaseManager.getInstance().clearDatabase(app)
        ItemsManager.getAllItems().clear()
        saveItem(synced.id!!, "Synced ham") { onlineSynchDate = 7L }
        PreferencesManager.resetCloudIdAndLastSynchDate(app, cloudId)
        val pass = synchPass()
        // The removal mark makes the pass report synced's id as removed and delete it locally. The
        // other item and its image come back carrying the stamp they were uploaded with.
        assertEquals(listOf(synced.id), pass.removedIds)
        assertEquals(listOf("Unsynced jam"), pass.items!!.map { it.label })
        assertEquals(listOf(image.image), pass.images!!.map { it.image })
        val db = DatabaseManager.database!!
        assertEquals(stamp, db.getDocument("Item@${unsynced.id}")!!.toMap()["onlineSynchDate"])
        assertEquals(image.image, db.getDocument("ItemImage@${unsynced.id}")!!.toMap()["image"])
        assertNull(db.getDocument("Item@${synced.id}"))
        // This pass uploads nothing and moves the last download date past the earlier stamp.
        assertEquals(0, pass.uploaded)
        assertTrue(PreferencesManager.getLastDownloadSynchDate(app) > stamp)
    }

    @Test
    fun syncPassWithNoAccountFailsAndTheNextPassRuns() {
        val pass = Pass()
        FirestoreManager.getInstance().startCloudSynchJob(Robolectric.buildActivity(Activity::class.java).get(), pass, 1)
        waitFor("pass failed") { pass.failure != null }
        pass.failure = null
        waitFor("next pass") { pass.failure != null }
    }

    private class Pass : FirestoreManager.FirestoreListener {
        @Volatile var uploaded: Int? = null
        @Volatile var failure: String? = null
        var removedIds: List<String>? = null
        var items: List<Item>? = null
        var images: List<ItemImage>? = null
        override fun onUploadStart() {}
        override fun onDownloadStart() {}
        override fun onUploadDone(itemNumber: Int) { uploaded = itemNumber }
        override fun onFail(msg: String) { failure = msg }
        override fun onDownloadDone(removedItemsId: List<String>, newItemsDownloaded: List<Item>, newItemImagesDownloaded: List<ItemImage>) {
            removedIds = removedItemsId; items = newItemsDownloaded; images = newItemImagesDownloaded
        }
    }

    /**
     * Runs exactly one pass: starts the job with 60 as its last argument, waits for an upload
     * count or a failure, and stops the job so no later pass runs. The test fails if a failure was
     * reported.
     */
    private fun synchPass(): Pass {
        val pass = Pass()
        FirestoreManager.getInstance().startCloudSynchJob(Robolectric.buildActivity(Activity::class.java).get(), pass, 60)
        waitFor("synch pass", 10000) { pass.uploaded != null || pass.failure != null }
        FirestoreManager.getInstance().stopCloudSynch()
        assertNull(pass.failure)
        return pass
    }
}
