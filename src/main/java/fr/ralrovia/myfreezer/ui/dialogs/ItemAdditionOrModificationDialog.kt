package fr.ralrovia.myfreezer.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.managers.DateManager
import fr.ralrovia.myfreezer.managers.ImageManager
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager
import fr.ralrovia.myfreezer.managers.SystemInteractionManager
import fr.ralrovia.myfreezer.ui.managers.DialogManager
import fr.ralrovia.myfreezer.ui.managers.ThemeManager
import fr.ralrovia.myfreezer.ui.views.QuantityChoiceView

import java.io.File
import java.util.Calendar
import java.util.UUID

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Adds an item, or modifies itemToModify when one is given. The fields are edited on itemToAdd, a
 * working copy; on validation an added item goes to onValidation, and a modified one is copied back
 * into itemToModify, the object the lists hold, and goes to onItemModification.
 */
class ItemAdditionOrModificationDialog(
    context: Context,
    private val listener: ItemAdditionListener,
    val activity: FragmentActivity?,
    val itemToModify: Item? = null
) : AlertDialog(context) {

    companion object {
        /** Largest photo file kept from the camera or the gallery before it is stored. */
        const val MAX_IMAGE_FILE_SIZE = 1000000
        /** Resolution asked of the quick photo capture. */
        val QUICK_PHOTO_RESOLUTION = Size(1280, 960)
    }

    //Views
    val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_item_addition_or_modification, null)

    //data
    val itemToAdd = Item()
    /**
     * Set on the worker thread before the bitmap is shown, so a stored photo that loads later does
     * not replace the new one.
     */
    var photoHasChanged = false
    var tempImage: Bitmap? = null
    private var isValidationOk = false

    /**
     * Both answers have empty defaults: an addition listener overrides onValidation, a modification
     * listener onItemModification.
     */
    interface ItemAdditionListener {
        fun onValidation(item: Item, isCreation: Boolean) {}
        fun onItemModification(item: Item) {}
    }

    private val fileResponseListener = object : SystemInteractionManager.FileResponseListener {
        override fun onRetrieved(file: File?) {
            if (file == null) return
            // Shrinking and decoding run off the main thread; the views are set back on it.
            thread {
                try {
                    val imageFile = ImageManager.resizeImageFileWithMaxSize(context, file, MAX_IMAGE_FILE_SIZE)
                    // A file that cannot be decoded changes nothing.
                    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath) ?: return@thread
                    photoHasChanged = true
                    // Without an activity nothing is shown and tempImage stays null, so validation
                    // stores no photo.
                    activity?.runOnUiThread {
                        dialogView.findViewById<ImageView>(R.id.imageView_image).setImageBitmap(bitmap)
                        hideAllImageButtons()
                        tempImage = bitmap
                    }
                } catch (e: Exception) {
                    LogManager.logDebug("error - item dialog photo - ${e.message}")
                }
            }
        }
    }

    /**
     * The views show itemToModify when there is one; a new item starts with no type, so the
     * proposal button waits for the type to be chosen.
     */
    init {
        setView(dialogView)
        initSections()
        initListener()

        if (itemToModify != null) {
            itemToAdd.copy(itemToModify)
            // The image reference is shared with itemToModify, not copied.
            itemToAdd.itemImage = itemToModify.itemImage
            dialogView.findViewById<TextView>(R.id.textView_title).text = context.getString(R.string.item_dialog_modification_title)
            // Only a modification may bring the quantity down to zero; an addition starts at 1.
            dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).allowQuantityZero()
            showItemInfo(itemToAdd)
        }
        // Run last, so the button style matches the fields as they were filled.
        verifyValidation()
    }

    private fun initSections() {
        //AdMob
        dialogView.findViewById<AdView>(R.id.adView_banner).loadAd(AdRequest.Builder().build())
        dialogView.findViewById<AdView>(R.id.adView_banner).adListener = BannerAdListener()

        dialogView.findViewById<TextView>(R.id.textView_title).text = context.getString(R.string.item_dialog_addition_title)
        // Hidden until a type is chosen.
        dialogView.findViewById<Button>(R.id.button_proposal).visibility = View.GONE
        dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).setQuantityValue(1)
        // The date editors stay hidden while the limit date box is unchecked.
        showEndDateEditor(false)
    }

    private fun initListener() {
        dialogView.findViewById<ImageView>(R.id.imageView_close).setOnClickListener {
            dismiss()
            FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.dialogClosedByIcon.name, null)
        }

        dialogView.findViewById<ImageView>(R.id.imageView_help).setOnClickListener {
            showAdditionTutoDialog()
        }

        dialogView.findViewById<Button>(R.id.button_typeSelection).setOnClickListener {
            showTypeSelectionDialog()
        }

        dialogView.findViewById<Button>(R.id.button_proposal).setOnClickListener {
            showProposalDialog()
        }

        dialogView.findViewById<CheckBox>(R.id.checkBox_endDate).setOnCheckedChangeListener { _, isChecked ->
            showEndDateEditor(isChecked)
            // Checking the box makes a readable date required, and unchecking it drops that need.
            verifyValidation()
        }

        // One watcher serves the label and the typed date.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                verifyValidation()
            }
        }
        dialogView.findViewById<EditText>(R.id.editText_label).addTextChangedListener(textWatcher)
        dialogView.findViewById<EditText>(R.id.editText_endDate).addTextChangedListener(textWatcher)

        dialogView.findViewById<Button>(R.id.button_camera).setOnClickListener {
            takePhoto()
        }

        dialogView.findViewById<Button>(R.id.button_gallery).setOnClickListener {
            activity?.let { SystemInteractionManager.getImageFileFromStorageRequest(it, fileResponseListener) }
        }

        // Tapping the photo brings the buttons back, so another one can be taken.
        dialogView.findViewById<ImageView>(R.id.imageView_image).setOnClickListener {
            showAllImageButtons()
        }

        dialogView.findViewById<Button>(R.id.button_validation).setOnClickListener {
            // The button is always clickable. When data is missing, the tap leads to the missing
            // field instead.
            if (isValidationOk) showValidationDialog() else showMissingData()
        }
    }

    /**
     * Fills the views from item, as when a known item is picked among the proposals.
     */
    fun showItemInfo(item: Item) {
        item.type?.let {
            dialogView.findViewById<TextView>(R.id.textView_typeLabel).text = it
            dialogView.findViewById<Button>(R.id.button_typeSelection).text = context.getString(R.string.modify)
        }
        dialogView.findViewById<EditText>(R.id.editText_label).setText(item.label ?: "")

        // While adding, a known item with no quantity left is proposed again with one.
        val quantity = item.quantity ?: 1
        dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).setQuantityValue(
            if (quantity <= 0 && itemToModify == null) 1 else quantity
        )

        val endDate = item.endDate
        // The change listener runs only when the state actually changes, so the editor is also
        // shown or hidden explicitly below.
        dialogView.findViewById<CheckBox>(R.id.checkBox_endDate).isChecked = endDate != null
        if (endDate != null) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = endDate
            // DatePicker and Calendar both count months from 0, so the month is passed through as
            // it is.
            dialogView.findViewById<DatePicker>(R.id.datePicker_endDate).updateDate(
                calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
            )
            // The text field is filled as well, so the date is there whichever editor the setting
            // shows.
            dialogView.findViewById<EditText>(R.id.editText_endDate).setText(DateManager.getSimpleStringDateFromTimestamp(endDate))
        }
        showEndDateEditor(endDate != null)

        dialogView.findViewById<EditText>(R.id.editText_description).setText(item.description ?: "")

        // The stored photo is shown but not copied: it stays under the item's id unless replaced.
        if (item.id != null) {
            item.getBitmapImage(object : Item.ImageListener {
                override fun onDone(image: Bitmap) {
                    activity?.runOnUiThread {
                        // Checked on the UI thread, so a photo taken or picked while this one was
                        // loading is kept.
                        if (!photoHasChanged) {
                            dialogView.findViewById<ImageView>(R.id.imageView_image).setImageBitmap(image)
                            hideAllImageButtons()
                        }
                    }
                }

                override fun onFail() {
                    // No photo for this item
                }
            })
        }
        verifyValidation()
    }

    fun hideAllImageButtons() {
        dialogView.findViewById<Button>(R.id.button_camera).visibility = View.GONE
        dialogView.findViewById<Button>(R.id.button_gallery).visibility = View.GONE
    }

    private fun showAllImageButtons() {
        dialogView.findViewById<Button>(R.id.button_camera).visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.button_gallery).visibility = View.VISIBLE
    }

    /**
     * A type and a label are needed, and a readable date when the limit date is checked. The
     * button stays clickable when it looks disabled, to point at what is missing.
     */
    fun verifyValidation() {
        val label = dialogView.findViewById<EditText>(R.id.editText_label).text.toString()
        // The type comes from itemToAdd, where the type selection puts it. The label comes from
        // the field.
        isValidationOk = !itemToAdd.type.isNullOrBlank() && label.isNotBlank() && isEndDateValid()
        if (isValidationOk) {
            ThemeManager.applyButtonStyle(dialogView.findViewById(R.id.button_validation), null, false, true)
        } else {
            ThemeManager.applyDisableButtonStyle(dialogView.findViewById(R.id.button_validation), true, null, false, true)
        }
        dialogView.findViewById<Button>(R.id.button_validation).typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Builds the item from the fields, stores a new photo as an ItemImage in Base64 under the
     * item's id, and hands the item to the listener. A known item picked among the proposals keeps
     * its id, so it is not a creation.
     */
    fun manageItemValidation() {
        itemToAdd.label = dialogView.findViewById<EditText>(R.id.editText_label).text.toString().trim()
        itemToAdd.quantity = dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).quantity
        // Null when the box is unchecked, so unchecking clears a stored date.
        itemToAdd.endDate = readEndDate()
        itemToAdd.description = dialogView.findViewById<EditText>(R.id.editText_description).text.toString().trim()
        itemToAdd.onlineSynchDate = null
        // Flags start false, which the limit date checks expect.
        itemToAdd.isToEat = itemToAdd.isToEat ?: false
        itemToAdd.isInWantedList = itemToAdd.isInWantedList ?: false
        itemToAdd.isOpen = itemToAdd.isOpen ?: false
        itemToAdd.lastWeekReminderDone = itemToAdd.lastWeekReminderDone ?: false

        // Decided before an id is given, since a proposal picked from known items already carries
        // one.
        val isCreation = itemToAdd.id == null
        if (isCreation) {
            itemToAdd.id = UUID.randomUUID().toString()
        }
        // Every addition gets a new added date, even a known item kept under its id. A
        // modification keeps the date it had.
        if (itemToModify == null) {
            itemToAdd.addedDate = DateManager.getCurrentTimestamp()
        }

        val image = tempImage
        // photoHasChanged alone is not enough, because tempImage stays null when no activity could
        // show the photo.
        if (photoHasChanged && image != null) {
            val itemImage = ItemImage()
            // Must follow the id assignment above: the photo is stored under the item's id, so a
            // new photo for a known item reuses that id.
            itemImage.id = itemToAdd.id
            itemImage.image = ImageManager.getBase64StringImage(ImageManager.compressImage(image).toByteArray())
            itemImage.onlineSynchDate = null
            DatabaseManager.getInstance().createAndSaveDocument(itemImage.map)
            itemToAdd.itemImage = itemImage
        }

        if (itemToModify != null) {
            // Copied back into the object the lists hold, so they show the change without being
            // reloaded.
            itemToModify.copy(itemToAdd)
            itemToModify.itemImage = itemToAdd.itemImage
            listener.onItemModification(itemToModify)
        } else {
            listener.onValidation(itemToAdd, isCreation)
        }
    }

    private fun showEndDateEditor(isShown: Boolean) {
        // The date editor setting chooses the date picker (calendar) over typing the date.
        val isCalendarEditor = PreferencesManager.getDateEditorStyle(context)
        dialogView.findViewById<DatePicker>(R.id.datePicker_endDate).visibility =
            if (isShown && isCalendarEditor) View.VISIBLE else View.GONE
        dialogView.findViewById<EditText>(R.id.editText_endDate).visibility =
            if (isShown && !isCalendarEditor) View.VISIBLE else View.GONE
    }

    private fun isEndDateValid(): Boolean {
        // An unchecked date is always valid.
        return !dialogView.findViewById<CheckBox>(R.id.checkBox_endDate).isChecked || readEndDate() != null
    }

    /**
     * The limit date at the start of its day, or null when unchecked or not readable.
     */
    private fun readEndDate(): Long? {
        if (!dialogView.findViewById<CheckBox>(R.id.checkBox_endDate).isChecked) return null
        if (!PreferencesManager.getDateEditorStyle(context)) {
            return DateManager.getTimestampFromSimpleStringDate(
                dialogView.findViewById<EditText>(R.id.editText_endDate).text.toString()
            )
        }
        val datePicker = dialogView.findViewById<DatePicker>(R.id.datePicker_endDate)
        val calendar = Calendar.getInstance()
        // clear() zeroes the hours, so the picker gives midnight at the start of the chosen day,
        // the same as a typed date.
        calendar.clear()
        calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
        return calendar.timeInMillis
    }

    private fun showMissingData() {
        // The checks follow the order of verifyValidation. Only the typed date can be unreadable,
        // since a picker date always is readable, so the last branch points at the text field.
        if (itemToAdd.type.isNullOrBlank()) {
            showTypeSelectionDialog()
        } else if (dialogView.findViewById<EditText>(R.id.editText_label).text.isBlank()) {
            dialogView.findViewById<EditText>(R.id.editText_label).error = context.getString(R.string.item_dialog_set_label)
            dialogView.findViewById<EditText>(R.id.editText_label).requestFocus()
        } else {
            dialogView.findViewById<EditText>(R.id.editText_endDate).error = context.getString(R.string.item_dialog_set_date)
            dialogView.findViewById<EditText>(R.id.editText_endDate).requestFocus()
        }
    }

    private fun showValidationDialog() {
        val label = dialogView.findViewById<EditText>(R.id.editText_label).text.toString().trim()
        val quantity = dialogView.findViewById<QuantityChoiceView>(R.id.quantityChoiceView).quantity
        val endDate = readEndDate()?.let { DateManager.getSimpleStringDateFromTimestamp(it) }
            ?: context.getString(R.string.card_no_date)
        val dialog = DialogManager.getTextDialog(
            context,
            context.getString(R.string.item_dialog_validation_title),
            "${itemToAdd.type} $label x$quantity\n${context.getString(R.string.item_dialog_end_date)} : $endDate",
            ValidationDialogListener(this)
        )
        dialog.show()
    }

    private fun showTypeSelectionDialog() {
        // The Ref lets the listener dismiss a dialog that is built only after the listener exists.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        dialogRef.element = DialogManager.getItemTypeCreationSelectionDialog(
            context,
            TypeSelectionDialogListener(this, dialogRef),
            ItemsManager.getAllItemTypes().filter { it.isNotEmpty() },
            context.getString(R.string.item_dialog_type_title)
        )
        dialogRef.element?.show()
    }

    /**
     * Proposes the labels of the items already known for the chosen type.
     */
    private fun showProposalDialog() {
        // Reached only after a type is chosen, since the button stays hidden before that.
        val items = ItemsManager.getAllItemsByType(itemToAdd.type ?: "")
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        dialogRef.element = DialogManager.getItemsFilterDialog(
            context,
            ItemFilterDialogListener(items, dialogRef, this),
            items.mapNotNull { it.label }.distinct()
        )
        dialogRef.element?.show()
    }

    /**
     * With the quick photo setting the photo is taken in the app (its info shown until accepted),
     * otherwise through the camera app.
     */
    private fun takePhoto() {
        // Without an activity there is no way to take a photo.
        val currentActivity = activity ?: return
        if (PreferencesManager.getQuickPhotoModePref(context)) {
            val quickPhotoDialog = Ref.ObjectRef<Dialog?>()
            quickPhotoDialog.element = QuickPhotoDialog(
                context, QuickPhotoCaptureListener(quickPhotoDialog, this), currentActivity, QUICK_PHOTO_RESOLUTION
            )
            quickPhotoDialog.element?.show()
            // Shown after the photo dialog, so it appears on top of it until dismissed or turned
            // off.
            if (!PreferencesManager.getQuickPhotoInfoPref(context)) {
                DialogManager.getTextDialog(
                    context,
                    context.getString(R.string.item_dialog_quick_photo_info_title),
                    context.getString(R.string.item_dialog_quick_photo_info_content),
                    QuickPhotoInfoDialogListener(this),
                    "Ok",
                    context.getString(R.string.item_dialog_do_not_show_again)
                ).show()
            }
        } else {
            SystemInteractionManager.takePictureRequest(currentActivity, fileResponseListener)
        }
    }

    private fun showAdditionTutoDialog() {
        FirebaseAnalytics.getInstance(context).logEvent(ProcessManager.FirebaseEvents.showAdditionHelp.name, null)
        DialogManager.getTextDialog(
            context,
            context.getString(R.string.item_dialog_tuto_title),
            context.getString(R.string.item_dialog_tuto_content),
            AdditionTutoDialogListener(),
            "",
            "Ok"
        ).show()
    }
}
