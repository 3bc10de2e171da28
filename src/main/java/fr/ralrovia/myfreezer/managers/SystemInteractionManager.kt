/*
 * Launches system activities to take a photo, pick an image, pick or open a file, or create a
 * document, and passes the outcome to a FileResponseListener. Each request disposes any earlier
 * subscription, subscribes to MainActivity.activityForResultsListener, and then calls
 * startActivityForResult with an INTENT_CODE ordinal as the request code. The subscriber sends
 * each result through handleRequestResponse, which calls one manage method chosen by that code.
 * Only one subscription is held at a time, in the shared fileRequestDisposable, so a new request
 * cancels a pending one. The photo and storage requests run only after PermissionsManager reports
 * the listed permissions granted, while openFileRequest and createFileRequest start at once.
 */
package fr.ralrovia.myfreezer.managers

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.MainActivity.ActivityResultData
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.InputStream
import java.io.OutputStream

class SystemInteractionManager {
    companion object {


        /**
         * The single result subscription shared by every request. It is disposed but never set
         * back to null, so it may still hold a subscription that is already disposed.
         */
        private var fileRequestDisposable: Disposable? = null

        /**
         * Stops result delivery to the previous request's listener. Each request calls it before
         * subscribing again, and the handlers call it once a result is handled.
         */
        fun prepareFileRequestDisposable() {
            fileRequestDisposable?.let{
                it.dispose()
            }
        }

        /**
         * The ordinal of each constant is the request code passed to startActivityForResult and
         * matched in handleRequestResponse, so PHOTO_REQUEST_CODE is 0 and CREATE_DOCUMENT is 3.
         * Reordering or inserting constants changes these codes.
         */
        enum class INTENT_CODE {
            PHOTO_REQUEST_CODE,
            REQUEST_GET_SINGLE_PICTURE,
            REQUEST_FILE,
            CREATE_DOCUMENT
        }



        /**
         * Creates the destination file in the temp dir before asking for permissions and returns
         * its absolute path at once, even when permission is declined or no camera app exists. The
         * camera writes to the file given as EXTRA_OUTPUT, so the result is tied to this path
         * through the closure rather than read from the returned intent.
         */
        @JvmStatic
        fun takePictureRequest(activity: Activity,
                               fileResponseListener: FileResponseListener) : String {

            val file = DataManager.createFileWithDateAsNameInTempDir(activity, ".jpg", "Photo")

            PermissionsManager.checkPermissions(activity,
                object : PermissionsManager.PermissionsAnswerListener {
                    override fun onGranted() {
                        SystemInteractionManager.prepareFileRequestDisposable()
                        // The subscription is made before the activity starts, so the result
                        // always has a receiver. The path is passed in from the closure because
                        // the result does not carry it.
                        fileRequestDisposable = MainActivity.activityForResultsListener.subscribe {
                            handleRequestResponse(
                                activity,
                                fileResponseListener, it,
                                file.absolutePath
                            )
                            // Runs after the first result of any kind, OK or cancelled, so later
                            // activity results never reach this listener.
                            SystemInteractionManager.prepareFileRequestDisposable()
                        }
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                            file.let {
                                // The content URI lets the camera app write into this app's file.
                                // If no camera activity resolves, nothing is started and the
                                // subscription stays active until the next request.
                                val photoURI = FileProvider.getUriForFile(
                                    activity.applicationContext,
                                    "fr.ralrovia.myfreezer.fileProvider",
                                    it
                                )
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                                activity.startActivityForResult(
                                    takePictureIntent,
                                    INTENT_CODE.PHOTO_REQUEST_CODE.ordinal
                                )
                            }
                        }
                    }

                    // A declined permission ends the request without calling the listener or
                    // subscribing.
                    override fun onDecline() {
                    }

                },
                listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )

            return file.absolutePath
        }


        fun getImageFileFromStorageRequest(activity: Activity,
                                 fileResponseListener: FileResponseListener, mimeTypesWanted: Array<String>? = null) {

            PermissionsManager.checkPermissions(activity,
                object : PermissionsManager.PermissionsAnswerListener {
                    override fun onGranted() {
                        SystemInteractionManager.prepareFileRequestDisposable()
                        fileRequestDisposable = MainActivity.activityForResultsListener.subscribe {
                            handleRequestResponse(
                                activity,
                                fileResponseListener, it
                            )
                        }
                        val intent =
                            Intent(Intent.ACTION_PICK)
                        intent.type = "image/*"

                        mimeTypesWanted?.let{
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, it)
                        }

                        activity.startActivityForResult(
                            intent,
                            INTENT_CODE.REQUEST_GET_SINGLE_PICTURE.ordinal
                        )
                    }

                    override fun onDecline() {
                    }

                },
                listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }

        @JvmStatic
        fun getFileInStorageRequest(activity: Activity,
                                          fileResponseListener: FileResponseListener, mimeTypesWanted: Array<String>? = null) {

            PermissionsManager.checkPermissions(activity,
                object : PermissionsManager.PermissionsAnswerListener {
                    override fun onGranted() {
                        SystemInteractionManager.prepareFileRequestDisposable()
                        fileRequestDisposable = MainActivity.activityForResultsListener.subscribe {
                            handleRequestResponse(
                                activity,
                                fileResponseListener, it
                            )
                        }

                        var mimeTypesArray = arrayOf("*/*")
                        if (mimeTypesWanted != null && mimeTypesWanted.isNotEmpty()){
                            mimeTypesArray = mimeTypesWanted
                        }

                        val packagesStr: MutableList<String> = ArrayList()
                        val classStr: MutableList<String> = ArrayList()

                        // The chooser's base intent stays empty, so the offered choices come only
                        // from EXTRA_INITIAL_INTENTS.
                        val intent = Intent()
                        val intentList: MutableList<Intent> = java.util.ArrayList()

                        for (mimeType in mimeTypesArray){
                            val intentMimeTypeFilter = Intent(Intent.ACTION_GET_CONTENT)
                            intentMimeTypeFilter.type = mimeType
                            intentMimeTypeFilter.addCategory(Intent.CATEGORY_OPENABLE)

                            val list: List<ResolveInfo> =
                                activity.applicationContext.packageManager.queryIntentActivities(intentMimeTypeFilter, 0)

                            for (item in list) {
                                val packageName = item.activityInfo.packageName
                                val className = item.activityInfo.name

                                // Skip OneDrive and activities already offered
                                if (packageName.equals("com.microsoft.skydrive") || packagesStr.contains(
                                        item.activityInfo.packageName
                                    ) || classStr.contains(
                                        item.activityInfo.name
                                    )
                                ) {
                                    // Because the package is checked too, a second activity from
                                    // an already listed package is skipped even when its class
                                    // differs.
                                    continue
                                }
                                packagesStr.add(item.activityInfo.packageName)
                                classStr.add(item.activityInfo.name)

                                // Each entry targets one component explicitly and keeps the MIME
                                // type it was found for, so the chosen app keeps the type filter.
                                val selectIntent = Intent(Intent.ACTION_GET_CONTENT)
                                selectIntent.type = mimeType
                                selectIntent.addCategory(Intent.CATEGORY_OPENABLE)
                                selectIntent.component = ComponentName(packageName, className)
                                intentList.add(selectIntent)
                            }
                        }

                        // When no activity matched any type, nothing is launched and the listener
                        // is never called. The subscription then stays until the next request.
                        if (!intentList.isEmpty()) {
                            val chooserIntent =
                                Intent.createChooser(intent, "Sélectionner avec")
                            chooserIntent.putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                intentList.toTypedArray()
                            )
                            activity.startActivityForResult(
                                chooserIntent,
                                INTENT_CODE.REQUEST_FILE.ordinal
                            )
                        }
                    }

                    override fun onDecline() {
                    }

                },
                listOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }

        /**
         * Opens a document through ACTION_OPEN_DOCUMENT without any permission check. It shares
         * the REQUEST_FILE code with getFileInStorageRequest, so its result also goes through
         * manageGetFile.
         */
        fun openFileRequest(activity: Activity, listener: FileResponseListener, fileMimeType: String = "*/*"){
            prepareFileRequestDisposable()
            fileRequestDisposable = MainActivity.activityForResultsListener.subscribe {
                handleRequestResponse(activity, listener, it)
                prepareFileRequestDisposable()
            }
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = fileMimeType

            activity.startActivityForResult(intent, INTENT_CODE.REQUEST_FILE.ordinal)
        }

        /**
         * Asks the user where to create a document named fileName with the given MIME type. An OK
         * result becomes an open OutputStream in manageFileCreation.
         */
        fun createFileRequest(activity: Activity, listener: FileResponseListener, fileMimeType: String, fileName: String){
            prepareFileRequestDisposable()
            fileRequestDisposable = MainActivity.activityForResultsListener.subscribe {
                handleRequestResponse(activity, listener, it)
                prepareFileRequestDisposable()
            }
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = fileMimeType
            intent.putExtra(Intent.EXTRA_TITLE, fileName)


            activity.startActivityForResult(intent, INTENT_CODE.CREATE_DOCUMENT.ordinal)
        }

        /**
         * Ignores every result whose resultCode is not RESULT_OK, so a cancelled request gets no
         * listener call, and it also ignores request codes outside the INTENT_CODE ordinals.
         * dataPath is used only in the photo case, where it holds the path the camera wrote to.
         */
        @JvmStatic
        private fun handleRequestResponse(
            activity: Activity,
            fileResponseListener: FileResponseListener,
            result: ActivityResultData,
            dataPath: String? = null,
            compatibilityView: View? = null
        ) {
            if (result.resultCode == Activity.RESULT_OK) {
                if (result.requestCode == INTENT_CODE.PHOTO_REQUEST_CODE.ordinal) {
                    manageTakePicture(activity.applicationContext, fileResponseListener, dataPath)
                } else if (result.requestCode == INTENT_CODE.REQUEST_GET_SINGLE_PICTURE.ordinal) {
                    manageGetPicture(
                        activity.applicationContext,
                        fileResponseListener,
                        result
                    )
                } else if (result.requestCode == INTENT_CODE.REQUEST_FILE.ordinal) {
                    manageGetFile(
                        activity.applicationContext,
                        fileResponseListener,
                        result
                    )
                } else if (result.requestCode == INTENT_CODE.CREATE_DOCUMENT.ordinal) {
                    manageFileCreation(
                        activity.applicationContext,
                        fileResponseListener,
                        result
                    )
                }
            }
        }

        /**
         * Opens an output stream on the URI the user created and hands it to the listener without
         * closing it here. A missing URI and a null stream from the ContentResolver both lead to
         * onFileCreationFail.
         */
        private fun manageFileCreation(
            applicationContext: Context,
            fileResponseListener: FileResponseListener,
            result: ActivityResultData
        ) {
            prepareFileRequestDisposable()
            if (result.data?.data != null){
                applicationContext.contentResolver.openOutputStream(result.data!!.data!!)?.let(){
                    outputStream -> fileResponseListener.onFileCreationSuccess(outputStream)
                } ?: run{
                    fileResponseListener.onFileCreationFail()
                }
            } else{
                fileResponseListener.onFileCreationFail()
            }
        }

        /**
         * Expects the result intent and its URI to be present, since the !! operators throw
         * otherwise. Content that ImageManager judges to be an image by its ContentResolver MIME
         * type takes the picture path, so it is copied and rotated like a picked image.
         */
        private fun manageGetFile(
            context: Context,
            fileResponseListener: FileResponseListener,
            result: ActivityResultData
        ) {
            prepareFileRequestDisposable()
            val uri = result.data!!.data
            if (ImageManager.isImageFileByMimeType(context.contentResolver.getType(uri!!))){
                manageGetPicture(context, fileResponseListener, result)
                return
            }

            uri.let {
                // A URI without an authority ends the request without calling the listener.
                if (it.authority == null){
                    return
                }

                // If DataManager cannot map the URI to a path, the listener receives null instead
                // of an error.
                val filePath = DataManager.getFilePathFromUri(context, it)
                //If is a file
                if (filePath != null){
                    fileResponseListener.onRetrieved(File(filePath))
                } else{
                    fileResponseListener.onRetrieved(null)
                }
            }
        }

        /**
         * getPackageInfo throws when the package is not found. Any exception, not only that one,
         * counts as not installed.
         */
        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            return try{
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e : Exception){
                false
            }
        }

        /**
         * Copies the picked content into a temp file, rotates it if ImageManager finds that
         * needed, and passes the copy on. The listener gets null when the copy fails. The result
         * intent and its URI must be non-null, or the !! operators throw.
         */
        private fun manageGetPicture(
            applicationContext: Context,
            fileResponseListener: FileResponseListener,
            result: ActivityResultData
        ) {
            fileRequestDisposable?.dispose()
            val uri = result.data!!.data

            val destinationPhotoFilePath: String? = DataManager.createFileFromUriInTempDir(applicationContext, uri!!)

            destinationPhotoFilePath?.let{
                ImageManager.rotateImageFileIfNeeded(it)
            }

            if (destinationPhotoFilePath != null) {
                fileResponseListener.onRetrieved(File(destinationPhotoFilePath))
            }else{
                fileResponseListener.onRetrieved(null)
            }
        }

        /**
         * The camera has already written the photo to this path, so this only rotates it if needed
         * and reports it. A null path gives onRetrieved(null).
         */
        private fun manageTakePicture(
            applicationContext: Context,
            fileResponseListener: FileResponseListener,
            photoFilePath: String?
        ) {
            fileRequestDisposable?.dispose()
            if (photoFilePath != null) {
                ImageManager.rotateImageFileIfNeeded(photoFilePath)
                fileResponseListener.onRetrieved(File(photoFilePath))
            } else {
                fileResponseListener.onRetrieved(null)
            }
        }

    }

    /**
     * Only onRetrieved must be implemented, since the other callbacks do nothing by default. A
     * caller of createFileRequest must override onFileCreationSuccess to receive the stream.
     */
    interface FileResponseListener{
        fun onData(inputStream: InputStream){}
        fun onRetrieved(file: File?)
        fun onFileCreationSuccess(outputStream: OutputStream){}
        fun onFileCreationFail(){}
    }
}
