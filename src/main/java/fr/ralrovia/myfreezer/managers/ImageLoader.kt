/*
 * Opens the URL on a new thread and hands the unclosed response stream to the listener on that
 * thread, or calls onFail on an IOException, including a malformed URL.
 */
package fr.ralrovia.myfreezer.managers

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ImageLoader {
  companion object{
      fun getImageStreamFromUrl(urlString: String, listener: FetchImageStreamListener){
          Thread {
              try {
                  val url = URL(urlString)
                  val connection = url.openConnection() as HttpURLConnection
                  connection.connect()
                  //make stream
                  val input: InputStream = connection.inputStream
                  listener.onDone(input)
              } catch (e: IOException) {
                  listener.onFail()
              }
          }.start()
      }
  }

    interface FetchImageStreamListener {
        fun onDone(stream: InputStream)
        fun onFail()
    }
}
