/*
 * Saves text lines to a user-visible file and reads a whole JSON text file back. Below Android R
 * it uses the public Downloads folder or a storage request; from R onward it goes through
 * SystemInteractionManager's file-creation and file-open requests. Export turns every stored item
 * and item image into one pretty-printed JSON string. Results never come back as return values,
 * only through the listener callbacks, which during import run on a worker thread.
 */
package fr.ralrovia.myfreezer.managers

import android.os.Build
import android.os.Environment
import com.google.gson.Gson
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.database.objects.ItemImageExport
import fr.ralrovia.myfreezer.objects.JsonDataParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlin.concurrent.thread

class FileManager {
    /**
     * Maps the export format to the MIME string passed to the system file requests.
     */
    enum class MIME_TYPES(val mimeType: String) {
        json(mimeType="application/json")
    }

    companion object {
        const val CHARSET_NAME = "ISO-8859-1"
        const val UTF8_CHARSET = "UTF8"

        /**
         * Below API 30 the lines go straight to Downloads/folderName/fileName, for example
         * Downloads/backup/data.json. From API 30 only fileName and the JSON MIME type reach
         * createFileRequest, so folderName and appendData play no part there.
         */
        fun saveInFile(activity: MainActivity, listener: FileListener, dataList: List<String>, folderName: String, fileName: String, appendData: Boolean){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                try {
                    val root: File =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    val dir = File(root, folderName)
                    // If mkdirs fails, onError fires and the method returns before any file is
                    // opened.
                    if (dir.exists().not()) {
                        if (!dir.mkdirs()) {
                            listener.onError("error creating folder !")
                            return
                        }
                    }
                    // When appendData is true, new lines follow the existing content; when it is
                    // false, the file is truncated first.
                    val fOut = FileOutputStream(File(dir, fileName), appendData)
                    val osw = OutputStreamWriter(fOut)
                    // use closes the writer, and the file with it, also when a write fails.
                    osw.use {
                        for (data in dataList) {
                            // Each entry is followed by a newline, so ["a","b"] becomes "a\nb\n".
                            osw.write("$data\n")
                        }
                        osw.flush()
                    }
                    // Reached only if the writer closed without an IOException; otherwise onError
                    // gets the message, or "" when it is null.
                    listener.onSuccess()
                } catch (e: IOException) {
                    LogManager.logDebug("Error when writing file: $e")
                    listener.onError(e.message ?: "")
                }
            } else {
                // The write happens later, when the system hands back an output stream for the
                // file the user created.
                SystemInteractionManager.createFileRequest(activity, object: SystemInteractionManager.FileResponseListener{
                    override fun onFileCreationSuccess(outputStream: OutputStream) {
                        try {
                            outputStream.use {
                                for (data in dataList) {
                                    // On this path entries are written back to back with no
                                    // separator, so ["a","b"] becomes "ab".
                                    outputStream.write(data.toByteArray())
                                }
                                outputStream.flush()
                            }
                            listener.onSuccess()
                        } catch (e: Exception) {
                            // Any exception lands here; a null message becomes the text "null"
                            // through toString.
                            listener.onError(e.message.toString())
                        }
                    }

                    override fun onRetrieved(file: File?) {
                        //Empty method
                    }
                }, fileMimeType = MIME_TYPES.json.mimeType, fileName)
            }
        }

        /**
         * Runs synchronously on the caller's thread. It loads all items and images, wraps each
         * image in ItemImageExport and serializes both lists together in a JsonDataParser; onDone
         * receives the resulting text.
         */
        fun createJsonFromAppData(listener: AppDataSaving){
            val gson = Gson()
            val items = ItemDatabaseReader.getAllItems()
            val itemImages = ItemDatabaseReader.getAllItemImages()
            //Transform ItemImage into ItemImageExport
            val itemImagesExport = mutableListOf<ItemImageExport>()
            //get adapted serializable images
            for(image in itemImages){
                itemImagesExport.add(ItemImageExport(image))
            }
            val jsonDataParser = JsonDataParser(
                items.toList(),
                itemImagesExport.toList()
                )
            // newBuilder starts from this Gson's settings and adds indented, multi-line output.
            val stringData = gson.newBuilder().setPrettyPrinting().create().toJson(jsonDataParser)
            listener.onDone(stringData)
        }

        fun getDataFromJson(activity: MainActivity, listener: AppDataRetrieving){
            LogManager.logDebug("getDataFromJson")
            //open persistent storage by user
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SystemInteractionManager.openFileRequest(
                    activity,
                    object : SystemInteractionManager.FileResponseListener {
                        override fun onRetrieved(file: File?) {
                            // The reading and every listener callback run on this new thread, so a
                            // listener that touches the UI must switch threads itself.
                            thread {
                                // onPrepare always fires before the first read, ahead of onDone or
                                // onFail.
                                listener.onPrepare()
                                try {
                                    //Get File
                                    val fis = FileInputStream(file)
                                    //Parse file
                                    var line: String?
                                    var totalData = ""
                                    val reader = fis.bufferedReader(Charset.forName(UTF8_CHARSET))
                                    // readLine strips line endings; each is re-added as "\n", so
                                    // the result always ends with a newline even if the file did
                                    // not. use closes the reader and the file, also on a read error.
                                    reader.use {
                                        while (reader.readLine().also { line = it } != null) {
                                            // A file holding "{" and "}" on two lines yields
                                            // "{\n}\n".
                                            totalData += line + "\n"
                                        }
                                    }
                                    //Return data result and allow analysis
                                    listener.onDone(totalData)
                                } catch (e: IOException) {
                                    LogManager.logDebug("error - getDataFromJson e:${e.message}")
                                    // The caller gets a fixed French message; the exception detail
                                    // goes only to the debug log.
                                    listener.onFail("Erreur durant la récupération des données, vérifier la présence du fichier")
                                }
                            }
                        }
                    }, fileMimeType = MIME_TYPES.json.mimeType
                )
            }else{
                //old way
                //Get file from internal storage
                SystemInteractionManager.getFileInStorageRequest(activity, object : SystemInteractionManager.FileResponseListener{
                    // The file comes from getFileInStorageRequest, and reading and threading then
                    // follow the R-and-above branch.
                    override fun onRetrieved(file: File?) {
                        thread {
                            listener.onPrepare()
                            try {
                                //Get File
                                val fis = FileInputStream(file)
                                //Parse file
                                var line: String?
                                var totalData = ""
                                val reader = fis.bufferedReader(Charset.forName(UTF8_CHARSET))
                                reader.use {
                                    while (reader.readLine().also { line = it } != null) {
                                        totalData += line + "\n"
                                    }
                                }
                                //Return data result and allow analysis
                                listener.onDone(totalData)
                            } catch (e: IOException) {
                                LogManager.logDebug("error - getDataFromJson e:${e.message}")
                                listener.onFail("Erreur durant la récupération des données, vérifier la présence du fichier")
                            }
                        }
                    }
                })
            }
        }


    }

    /**
     * Reports how saveInFile ended: onSuccess after a completed write, onError with a message
     * otherwise.
     */
    interface FileListener {
        fun onSuccess()
        fun onError(msg: String)
    }

    /**
     * Import callbacks: onPrepare comes first, then onDone with the full text or onFail with a
     * user-facing message.
     */
    interface AppDataRetrieving {
        fun onDone(jsonData: String)
        fun onFail(msg: String)
        fun onPrepare()
    }

    /**
     * Receives the export JSON from createJsonFromAppData through onDone.
     */
    interface AppDataSaving{
        fun onDone(jsonData: String)
        fun onFail()
    }
}
