package fr.ralrovia.myfreezer.managers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Patterns
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File helpers around the app's temp folder (photos and copies waiting to be stored), plus small
 * data checks. The temp folder is "temp" in the app's cache directory; the FileProvider paths
 * must cover it for the camera to write there.
 */
class DataManager {

    companion object {
        const val TEMP_DIR_NAME = "temp"
        const val FILE_DATE_PATTERN = "yyyyMMdd_HHmmss_SSS"

        /**
         * The folder is made on demand, since the system may empty the cache directory at any
         * time.
         */
        private fun getTempDir(context: Context): File {
            val dir = File(context.cacheDir, TEMP_DIR_NAME)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

        /**
         * Creates an empty file named prefix_date+extension in the temp folder, e.g.
         * "Photo_20240131_184502_120.jpg".
         */
        fun createFileWithDateAsNameInTempDir(context: Context, extension: String, prefix: String = "File"): File {
            // The milliseconds keep names apart for calls made at least a millisecond apart. A
            // second call in the same millisecond with the same prefix finds the name taken:
            // createNewFile then returns false, and the existing file is returned as it is.
            val date = SimpleDateFormat(FILE_DATE_PATTERN, Locale.getDefault()).format(Date())
            val file = File(getTempDir(context), "${prefix}_$date$extension")
            file.createNewFile()
            return file
        }

        /**
         * Copies the file into the temp folder, keeping its extension, so the copy can be changed
         * or deleted without touching the source.
         */
        fun createCopyOfFile(context: Context, file: File): File {
            // A file with no extension gives "" rather than a lone trailing dot.
            val extension = if (file.extension.isEmpty()) "" else ".${file.extension}"
            val copy = createFileWithDateAsNameInTempDir(context, extension, "Copy")
            // Overwrite has to be true, because the target already exists as an empty file;
            // without it copyTo throws.
            file.copyTo(copy, true)
            return copy
        }

        /**
         * Copies the content behind the uri into a temp file and gives its path, or null when the
         * content cannot be read.
         */
        fun createFileFromUriInTempDir(context: Context, uri: Uri): String? {
            return try {
                val mimeType = context.contentResolver.getType(uri)
                val extension = when {
                    mimeType == null -> ""
                    // Every image type gets ".jpg", so an image/png import is also named ".jpg".
                    // Unknown or missing types get no extension.
                    mimeType.startsWith("image/") -> ".jpg"
                    mimeType.contains("json") -> ".json"
                    else -> ""
                }
                val file = createFileWithDateAsNameInTempDir(context, extension, "Import")
                // The empty temp file is already created here and stays when the stream is null,
                // until clearTempFolder runs.
                val input = context.contentResolver.openInputStream(uri) ?: return null
                input.use { inputStream ->
                    FileOutputStream(file).use { outputStream -> inputStream.copyTo(outputStream) }
                }
                file.absolutePath
            } catch (e: Exception) {
                LogManager.logDebug("error - createFileFromUriInTempDir - ${e.message}")
                null
            }
        }

        /**
         * A file uri gives its own path; any other uri is copied into the temp folder so the
         * caller gets a file it can read.
         */
        fun getFilePathFromUri(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                return uri.path
            }
            return createFileFromUriInTempDir(context, uri)
        }

        fun clearTempFolder(context: Context) {
            // Only the content is removed; the folder itself stays. listFiles gives null when the
            // folder does not exist, and then nothing happens.
            File(context.cacheDir, TEMP_DIR_NAME).listFiles()?.forEach {
                it.deleteRecursively()
            }
        }

        fun getStringFromResId(context: Context, resId: Int): String {
            return context.getString(resId)
        }

        fun isEmailValid(mail: String?): Boolean {
            // The null check first also lets mail be used as non-null in the matcher.
            return !mail.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(mail).matches()
        }
    }
}
