/*
 * Checks the local Couchbase Lite database directly, then drives export, import and item photos
 * through the running activity. Requests started for a result are taken from the shadow activity
 * by pickerRequest, and the answers are handed back with receiveResult, so the app's own result
 * handling runs as if another app had replied. Photos are checked by decoding the Base64 string in
 * the ItemImage@<id> document back into a bitmap and comparing its size. Camera and storage
 * permissions are granted before every test.
 */
package fr.ralrovia.myfreezer

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.couchbase.lite.Ordering
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.DatabaseQueries
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.objects.JsonDataParser
import fr.ralrovia.myfreezer.ui.dialogs.ItemAdditionOrModificationDialog
import fr.ralrovia.myfreezer.ui.dialogs.QuickPhotoDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Jobs 19 (export and import through the secret dialog and the document picker) and 20 (item
 * photo from the camera app, the gallery or the quick photo), with the local database's save,
 * reopen, delete and queries.
 */
class DataJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val run = System.nanoTime()

    @Before
    fun grantStorageAndCamera() {
        // Granted up front, so the camera, gallery and document flows do not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun labelsInDb() = ItemDatabaseReader.getAllItems().map { it.label }

    /**
     * Reads the image field straight from the ItemImage@<id> document. The result is null when the
     * database is closed, the document is absent or the field is missing.
     */
    private fun imageInDb(id: String?) = DatabaseManager.database?.getDocument("ItemImage@$id")?.toMap()?.get("image") as String?

    private fun openSecretDialog() {
        // Ten clicks on the drawer header image open the hidden export/import dialog.
        val logo = activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.imageView)
        repeat(10) { logo.performClick() }
        idle()
    }

    /**
     * peek only looks at the next request started for a result, while nextStartedActivityForResult
     * removes it, so each call consumes exactly one request.
     */
    private fun pickerRequest(): Intent {
        waitFor("picker started") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /**
     * Writes a solid red JPEG of the given size into the cache directory and returns the file.
     * Only its dimensions are checked later.
     */
    private fun jpeg(width: Int, height: Int, name: String) = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Long-clicking the first row opens the item dialog in modification mode.
     */
    private fun openModificationDialog(): ItemAdditionOrModificationDialog {
        shownLabels()
        listView().getChildAt(0).performLongClick()
        idle()
        return ShadowDialog.getLatestDialog() as ItemAdditionOrModificationDialog
    }

    /**
     * Validation asks for confirmation in a second AlertDialog, and its positive button performs
     * the save.
     */
    private fun validate(dialog: ItemAdditionOrModificationDialog) {
        dialog.view<View>(R.id.button_validation).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Decodes the stored Base64 into a bitmap and returns its width and height. The result is null
     * when there is no image or the bytes do not decode.
     */
    private fun storedImageSize(id: String?): Pair<Int, Int>? = imageInDb(id)?.let { b64 ->
        Base64.decode(b64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { it.width to it.height }
    }

    private fun firstCardImage(): ImageView {
        shownLabels()
        return listView().getChildAt(0).findViewById(R.id.imageView)
    }

    @Test
    fun databaseKeepsItemsAcrossCloseAndReopenAndDeletesThem() {
        openDb()
        saveItem("db-a-$run", "Apple") { endDate = 1234L; description = "red" }
        saveItem("db-b-$run", "Bread", quantity = 3)
        // After closing, reads return nothing, not items held over from before.
        DatabaseManager.getInstance().closeDatabase()
        assertTrue(ItemDatabaseReader.getAllItems().isEmpty())

        openDb()
        val apple = ItemDatabaseReader.getAllItems().first { it.id == "db-a-$run" }
        // apple was saved without a quantity and reads back 1.
        assertEquals(listOf("Apple", 1234L, "red", 1), listOf(apple.label, apple.endDate, apple.description, apple.quantity))
        // The deletion persists through another close and reopen.
        apple.removeFromDatabase()
        assertEquals(listOf("Bread"), labelsInDb())
        DatabaseManager.getInstance().closeDatabase()
        openDb()
        assertEquals(listOf("Bread"), labelsInDb())
    }

    @Test
    fun databaseQueriesFilterOrderAndLimit() {
        openDb()
        listOf("Pear" to 4, "Fig" to 1, "Kiwi" to 3, "Lime" to 2).forEach { (label, quantity) ->
            saveItem("q-$label-$run", label, type = "Fruit", quantity = quantity)
        }
        saveItem("q-Leek-$run", "Leek", type = "Légume", quantity = 9)
        DatabaseManager.getInstance().createAndSaveDocument(ItemImage().apply { id = "q-Fig-$run"; image = "Zmln" }.map)
        DatabaseManager.getInstance().createAndSaveDocument(ItemImage().apply { id = "q-Kiwi-$run"; image = "a2l3aQ=="; onlineSynchDate = 3L }.map)

        // Taken as limit 2 and offset 1. The result matches label order Fig, Kiwi, Leek, Lime,
        // Pear: it skips Fig and returns Kiwi and Leek.
        assertEquals(listOf("Kiwi", "Leek"), ItemDatabaseReader.getAllItems(Pair(2, 1)).map { it.label })
        // Only type Fruit, ordered by quantity descending (Pear 4, Kiwi 3, Lime 2, Fig 1), first
        // three with offset 0: Pear, Kiwi, Lime. Leek is left out by its type.
        val fruitsByQuantity = DatabaseQueries.getQueryForSpecificTableByExpressionValue(
            "Item", "type", "Fruit", Ordering.property("quantity").descending(), Pair(3, 0)
        )
        assertEquals(listOf("Pear", "Kiwi", "Lime"), DatabaseQueries.getMapListFromQuery(fruitsByQuantity).map { it["label"] })
        // Only Fig's image lacks onlineSynchDate. Kiwi's carries 3, so it is excluded.
        assertEquals(listOf("q-Fig-$run"), ItemDatabaseReader.getAllItemImagesWithoutSynchValue().map { it.id })
    }

    @Test
    fun exportWritesAllItemsAndImagesAndImportReplacesTheData() {
        openDb()
        val jam = saveItem("ex-jam-$run", "Jam")
        saveItem("ex-beef-$run", "Beef", quantity = 4)
        DatabaseManager.getInstance().createAndSaveDocument(ItemImage().apply { id = jam.id; image = "amFtIHBpY3R1cmU=" }.map)
        launch()

        openSecretDialog()
        // textView_save starts a create-document request for a JSON file whose title is the
        // json_export_file_name string.
        ShadowDialog.getLatestDialog().view<View>(R.id.textView_save).performClick()
        val create = pickerRequest()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals("application/json", create.type)
        assertEquals(app.getString(R.string.json_export_file_name), create.getStringExtra(Intent.EXTRA_TITLE))
        // The file the picker would return is created by hand and handed back as a file Uri.
        val file = File(app.filesDir, "export-$run.json").apply { createNewFile() }
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("export written") { "Export terminé !" in snacks() }
        val export = Gson().fromJson(file.readText(), JsonDataParser::class.java)
        // The export lists the items Beef then Jam, and only Jam's image.
        assertEquals(listOf("Beef", "Jam"), export.items.map { it.label })
        assertEquals(listOf(jam.id to "amFtIHBpY3R1cmU="), export.itemImagesExport.map { it.id to it.image })

        // extra is saved in the database and in memory after the export, so a replacing import
        // must drop it.
        val extra = saveItem("ex-extra-$run", "Extra")
        ItemsManager.getAllItems().add(extra)
        openSecretDialog()
        ShadowDialog.getLatestDialog().view<View>(R.id.textView_load).performClick()
        val open = pickerRequest()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The import replaces the data rather than merging it: only the two exported items remain,
        // with Jam's image restored.
        waitFor("data imported") { labelsInDb() == listOf("Beef", "Jam") && imageInDb(jam.id) != null }
        assertEquals("amFtIHBpY3R1cmU=", imageInDb(jam.id))
        waitFor("home shows the imported items") { shownLabels().sorted() == listOf("Beef", "Jam") }

        // A file that is not an export brings an error snackbar and leaves the data unchanged.
        file.writeText("not an export")
        openSecretDialog()
        ShadowDialog.getLatestDialog().view<View>(R.id.textView_load).performClick()
        val again = pickerRequest()
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("unreadable file told") { "Erreur, ${app.getString(R.string.an_error_occurred)}" in snacks() }
        assertEquals(listOf("Beef", "Jam"), labelsInDb())
    }

    @Test
    fun cameraPhotoIsStoredAsBase64AndShownInListAndMosaic() {
        // Quick photo mode off, so the camera button starts an ACTION_IMAGE_CAPTURE request.
        PreferencesManager.getSharedPref(app).edit().putBoolean(PreferencesManager.QUICK_PHOTO_MODE_ALIAS, false).commit()
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the app finds a camera app to resolve
        // the intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "com.example.camera.Capture" }
        })
        openDb()
        val pie = saveItem("photo-$run", "Photo pie")
        launch()
        val dialog = openModificationDialog()
        dialog.view<View>(R.id.button_camera).performClick()
        val capture = pickerRequest()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The app asks for the photo at a FileProvider uri under its own authority.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("fr.ralrovia.myfreezer.fileProvider", output.authority)
        // The camera app writes the file behind EXTRA_OUTPUT (the FileProvider's "cache" root).
        jpeg(64, 48, output.path!!.removePrefix("/cache/"))
        // RESULT_OK comes with no data intent, so the app must read the photo from the file it
        // named.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        waitFor("photo in the dialog") { dialog.tempImage != null }
        // While the dialog holds a photo, the camera button is hidden.
        assertEquals(View.GONE, dialog.view<View>(R.id.button_camera).visibility)

        validate(dialog)
        // Stored at the captured 64×48 size.
        assertEquals(64 to 48, storedImageSize(pie.id))
        waitFor("photo in the list") { firstCardImage().visibility == View.VISIBLE }
        // action_listStyle switches the list to its mosaic layout, which must show the photo too.
        activity.findViewById<View>(R.id.action_listStyle).performClick()
        waitFor("photo in the mosaic") { firstCardImage().let { it.visibility == View.VISIBLE && it.drawable != null } }
    }

    @Test
    fun galleryPickAndQuickPhotoReachTheItem() {
        PreferencesManager.getSharedPref(app).edit().putBoolean(PreferencesManager.QUICK_PHOTO_INFO_ALIAS, true).commit()
        openDb()
        val tart = saveItem("pick-$run", "Picked tart")
        launch()
        val dialog = openModificationDialog()
        dialog.view<View>(R.id.button_gallery).performClick()
        val pick = pickerRequest()
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The picked file's uri comes back as the result data, and the dialog loads a 30×40 bitmap
        // from it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(30, 40, "gallery.jpg"))))
        waitFor("picked photo in the dialog") { dialog.tempImage?.let { it.width to it.height } == 30 to 40 }

        // Clicking the image brings the camera button back, since it was hidden while a photo was
        // held. This time the button opens QuickPhotoDialog.
        dialog.view<View>(R.id.imageView_image).performClick()
        dialog.view<View>(R.id.button_camera).performClick()
        val quick = ShadowDialog.getLatestDialog() as QuickPhotoDialog
        assertTrue(quick.isShowing)
        // Robolectric provides no camera, so running the queued work throws
        // IllegalArgumentException, and the test expects exactly that.
        val noCameraOnHost = assertThrows(IllegalArgumentException::class.java) { settle(10000) }
        assertTrue(noCameraOnHost.message!!.startsWith("No available camera"))
        // The dialog's private listener is read by reflection and called as if an 80×60 capture
        // had succeeded.
        val listener = QuickPhotoDialog::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(quick) as QuickPhotoDialog.QuickPhotoListener
        listener.onCaptureDone(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888))
        idle()
        // The capture closes the quick dialog and replaces the 30×40 picked photo.
        assertFalse(quick.isShowing)
        assertEquals(80 to 60, dialog.tempImage?.let { it.width to it.height })
        validate(dialog)
        assertEquals(80 to 60, storedImageSize(tart.id))
        // After the photo change the item's onlineSynchDate is null, which makes it due for upload
        // on the next sync.
        assertNull(ItemsManager.getAllItems().first { it.id == tart.id }.onlineSynchDate)
    }
}
