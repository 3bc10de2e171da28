package fr.ralrovia.myfreezer

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.Item
import fr.ralrovia.myfreezer.managers.ClickManager
import fr.ralrovia.myfreezer.managers.ItemDatabaseReader
import fr.ralrovia.myfreezer.managers.ItemsManager
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Base of the tests: starts MainActivity as the launcher does and lets the main looper and the
 * app's worker threads settle. The app keeps its items in process-wide objects, so each test
 * starts from an empty cache.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    var controller: ActivityController<MainActivity>? = null
    /**
     * Throws when launch has not run yet.
     */
    val activity: MainActivity get() = controller!!.get()

    /** ClickManager keeps the last click's time across tests, while Robolectric restarts the clock for each. */
    @Before
    fun resetCache() {
        // The process-wide list outlives each test, so items from an earlier test would show up
        // here.
        ItemsManager.getAllItems().clear()
        // Set through reflection on the static field. Without this, a click time from the previous
        // test's clock could make the first click of this test look too soon.
        ClickManager::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun closeActivity() {
        // Does nothing when the test never launched.
        controller?.pause()?.stop()?.destroy()
        // Runs what the destroy posted, before the next test starts.
        idle()
    }

    fun launch(intent: Intent? = null): MainActivity {
        val start = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An explicit component, so the intent always resolves to MainActivity.
        start.setClassName("fr.ralrovia.myfreezer", MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        // The result is ignored: launch still returns when neither items nor an adapter appear
        // within the timeout.
        settle { ItemsManager.getAllItems().isNotEmpty() || listView().adapter != null }
        return activity
    }

    /**
     * Runs the main looper, its clock moving on (for the app's postDelayed retries), with pauses
     * for the worker threads, until the condition holds.
     */
    fun settle(timeoutMs: Long = 5000, condition: () -> Boolean = { false }): Boolean {
        // The timeout uses the real clock, because the looper's clock only moves when it is told
        // to.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Moves the looper's clock 20 ms forward, which runs tasks posted with a delay in that
            // span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) {
                // Runs what the last step posted before the condition is reported true.
                idle()
                return true
            }
            // A real pause, so the app's worker threads get time to run.
            Thread.sleep(20)
        }
        return false
    }

    fun waitFor(message: String, timeoutMs: Long = 5000, condition: () -> Boolean) =
        assertTrue(message, settle(timeoutMs, condition))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the app's database before the activity does, so a test can put items in first. */
    fun openDb() = DatabaseManager.getInstance().openOrCreateDatabase(RuntimeEnvironment.getApplication())

    fun saveItem(id: String, label: String, type: String = "Viande", quantity: Int = 1, setUp: Item.() -> Unit = {}): Item {
        val item = Item().apply {
            this.id = id
            this.label = label
            this.type = type
            this.quantity = quantity
            this.addedDate = System.currentTimeMillis()
            this.isToEat = false
            this.isOpen = false
            this.isInWantedList = false
            setUp()
        }
        // Goes straight into the database, so openDb has to run first.
        DatabaseManager.getInstance().createAndSaveDocument(item.map)
        return item
    }

    /**
     * Reads the database, not the in-memory list.
     */
    fun dbItem(id: String): Item? = ItemDatabaseReader.getAllItems().firstOrNull { it.id == id }

    /**
     * Idles so the dialog's posted work runs before the test looks at it.
     */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { idle() }

    fun <T : View> Dialog.view(id: Int): T = findViewById(id)!!

    /** The texts of the snackbars shown. */
    fun snacks(): List<String> {
        // Idles first so a snackbar that is waiting to be shown is included.
        idle()
        val found = mutableListOf<String>()
        fun walk(v: View) {
            if (v.id == R.id.snackbar_text) found += (v as TextView).text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    fun listView(): RecyclerView = activity.findViewById(R.id.recyclerView)

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun shownLabels(): List<String> {
        val list = listView()
        // RecyclerView only makes views for rows that fit, so labels of rows below 4000 px are not
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull {
            // Rows without a label view are skipped.
            list.getChildAt(it).findViewById<TextView>(R.id.textView_label)?.text?.toString()
        }
    }
}
