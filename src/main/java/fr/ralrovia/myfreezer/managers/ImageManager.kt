package fr.ralrovia.myfreezer.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs

class ImageManager {
    companion object{
        @JvmStatic
        fun rotateImageFileIfNeeded(imageFilePath: String): Unit{
            //Get rotation for image by Exif interface
            getExifOrientationDegreeFromFile(imageFilePath).let {
                // EXIF values other than 90, 180 and 270 map to 0, so mirrored orientations are
                // left unchanged.
                if(it == 0f) return //do not modify image if not needed
                //get image bitmap
                val bitmap = BitmapFactory.decodeFile(imageFilePath)
                //rotate image
                val rotatedImage = rotateBitmap(bitmap, it)
                //compress into output stream
                try {
                    // Rewrites the original file in place as JPEG at quality 100; the new file
                    // carries no EXIF orientation tag, so it is not rotated again.
                    val outputStream = compressImage(rotatedImage, imageQuality = 100, imageFormat = Bitmap.CompressFormat.JPEG)
                    //override orignale file with rotated image
                    FileOutputStream(imageFilePath).use { outputStream.writeTo(it) }
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun getExifOrientationDegreeFromFile(imageFilePath: String): Float{
            return getExifOrientationDegree(ExifInterface(imageFilePath))
        }

        private fun getExifOrientationDegree(exifInterface: ExifInterface): Float {
            return when (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270F
                else -> 0F
            }
        }



        @JvmStatic
        fun rotateBitmap(image: Bitmap, rotationDegree: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(rotationDegree)
            return Bitmap.createBitmap(image, 0, 0, image.width, image.height, matrix, false)
        }

        fun compressImage(bitmap: Bitmap, imageQuality: Int = 50, imageFormat: Bitmap.CompressFormat=Bitmap.CompressFormat.JPEG): ByteArrayOutputStream {
            val stream = ByteArrayOutputStream()
            bitmap.compress(imageFormat, imageQuality, stream)
            return stream
        }

        fun isImageFileByMimeType(mimeType: String?): Boolean {
            return mimeType?.let{
               mimeType != "" && mimeType.contains("image/")
            } ?: false
        }

        @JvmStatic
        @Throws(IOException::class)
        fun resizeImageFileWithMaxSize(context: Context, imageFile: File, maxSize: Int): File {
            // Files already within maxSize bytes are returned as is; otherwise a copy is shrunk so
            // the original is never altered.
            if(imageFile.length() <= maxSize.toLong())
                return imageFile
            //Create a image copy that can be deleted
            val resizedFile = DataManager.createCopyOfFile(context, imageFile)
            //loop in this
            while(resizedFile.length() > maxSize.toLong()) {
                //get bitmap of image file
                val bitmap = BitmapFactory.decodeFile(resizedFile.absolutePath)
                //get biggestSide size
                var biggestSide = bitmap.width
                //get the biggest side
                if(bitmap.height > bitmap.width)
                    biggestSide = bitmap.height
                //define percentage to lower current biggestSide size
                //get percentage of resize
                var percentOfresize = abs(((1 - (maxSize.toFloat()/resizedFile.length()))))
                // Guards cases where the ratio gives a cut of 100% or more, which would yield a
                // zero or negative size; 20% is used instead.
                if(percentOfresize >= 1)
                    percentOfresize = .2f
                //calculate new size
                val newMaxSize = biggestSide - (biggestSide*percentOfresize).toInt()
                //resize bitmap with new biggestSide size
                val resizedImage = resizeImage(bitmap, newMaxSize, newMaxSize, true)
                //compress into output stream
                // Quality 100 keeps each pass's size change driven by pixel count, not
                // compression loss; the loop repeats until the file fits, and a failed write
                // ends it with the error.
                val outputStream = compressImage(resizedImage, 100, Bitmap.CompressFormat.JPEG)
                //override orignale file with resized image
                FileOutputStream(resizedFile).use { outputStream.writeTo(it) }
            }
            return resizedFile
        }

        @JvmStatic
        fun resizeImage(image: Bitmap, maxWidth: Int, maxHeight: Int, betterQuality: Boolean = false): Bitmap {
            if (maxHeight > 0 && maxWidth > 0) {
                val width = image.width
                val height = image.height
                val ratioBitmap = width.toFloat() / height.toFloat()
                var finalWidth = maxWidth
                var finalHeight = maxHeight
                // Portrait or square images keep maxHeight and scale width; landscape keeps
                // maxWidth and scales height, preserving aspect ratio.
                if (ratioBitmap <= 1) {
                    finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
                }
                try {
                    return Bitmap.createScaledBitmap(
                            image,
                            finalWidth,
                            finalHeight,
                            betterQuality
                    )
                }catch (e: Exception){
                    LogManager.logDebug("error - resizeImage - ${e.message}")
                }
            }
            // With a non-positive bound or a scaling failure, the input bitmap is returned
            // unchanged.
            return image
        }

        fun getBase64StringImage(byteArrayImage: ByteArray): String {
            // Base64.DEFAULT inserts line breaks in the output; decoding with DEFAULT accepts
            // them.
            return Base64.encodeToString(byteArrayImage, Base64.DEFAULT)
        }

        fun getByteArrayImageFromB64(imageB64: String): ByteArray {
            return Base64.decode(imageB64, Base64.DEFAULT)
        }

        fun getBitmapFromB64String(stringB64: String): Bitmap {
            val byteArray = getByteArrayImageFromB64(stringB64)
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }

        fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
            var bitmap: Bitmap? = null
            //An image in JPEG format should have only one plane since the planar representation is not supported in the JPEG format
            try{
                // Reads only the first plane, so this works for JPEG captures; other formats fail
                // to decode and give null.
                val yBuffer = image.planes[0].buffer
                val ySize = yBuffer.remaining()
                val nv21 = ByteArray(ySize)
                yBuffer.get(nv21)
                bitmap = BitmapFactory.decodeByteArray(nv21, 0, ySize)
            }catch (e: Exception){
                LogManager.logDebug("error - imageProxyToBitmap - ${e.message}")
            }
            return bitmap
        }
    }
}
