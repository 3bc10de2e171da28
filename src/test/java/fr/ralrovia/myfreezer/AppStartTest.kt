package fr.ralrovia.myfreezer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity opened as the launcher opens it. Prints what the home screen shows and
 * writes a picture of the window to target/home-screen.png. `mvn -B test -Dtest=AppStartTest` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {

    @Test
    fun start() {
        launch()
        val title = activity.findViewById<Toolbar>(R.id.toolbar).title.toString()
        val count = text(R.id.textView_itemNb)
        println("Toolbar title: $title")
        println("List: $count")

        val window = activity.window.decorView
        // Measured and laid out by hand at 1080 × 1920, so the views are placed within the
        // picture's size.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        window.layout(0, 0, 1080, 1920)
        val picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // Drawing gives real pixels only under the native graphics mode set on the class.
        window.draw(Canvas(picture))
        // The relative path resolves against the working directory, which is the project root
        // under Maven.
        val file = File("target/home-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the window: $file")

        assertEquals(activity.getString(R.string.app_name), title)
        // 0, because resetCache empties the items and this test saves none.
        assertEquals(activity.getString(R.string.home_item_numbers_label) + " 0", count)
        assertTrue(file.length() > 0)
    }
}
