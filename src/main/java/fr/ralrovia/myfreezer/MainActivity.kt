/*
 * Hosts the app's single screen: it sets up the toolbar, navigation drawer and navigation graph,
 * opens the database, loads remote ad-counter settings and handles incoming intents. Fragments and
 * this activity talk through three static RxJava PublishSubjects in the companion object. Events
 * from notifications or shared items are sent on mainActionsListener only once appIsReady is true;
 * polling helpers retry every 200 ms until then. Fragments send navigation requests back through
 * childRequest. The activity subscribes to it in onResume and drops that subscription in onPause.
 * A hidden tap sequence on the drawer logo opens a dialog that imports or exports all data as a
 * JSON file, running the work on a background thread.
 */
package fr.ralrovia.myfreezer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson

import fr.ralrovia.myfreezer.database.DatabaseManager
import fr.ralrovia.myfreezer.database.objects.ItemImage
import fr.ralrovia.myfreezer.managers.AdManager
import fr.ralrovia.myfreezer.managers.AppManager
import fr.ralrovia.myfreezer.managers.FileManager
import fr.ralrovia.myfreezer.managers.ItemsManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.PermissionsManager
import fr.ralrovia.myfreezer.managers.PreferencesManager
import fr.ralrovia.myfreezer.managers.ProcessManager.FirebaseEvents
import fr.ralrovia.myfreezer.managers.ProcessManager.IntentActions
import fr.ralrovia.myfreezer.objects.JsonDataParser
import fr.ralrovia.myfreezer.ui.managers.DialogManager
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import fr.ralrovia.myfreezer.ui.managers.NotificationsManager
import fr.ralrovia.myfreezer.ui.managers.ToolbarManager

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

import java.util.LinkedHashMap

import kotlin.concurrent.thread

/**
 * The activity's lifecycle flags and subscriptions are read by the delayed handlers and Rx
 * callbacks below, so the order onCreate, onResume, onPause matters.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Built in onCreate and reused by onSupportNavigateUp, so Up behaves the same on the toolbar
     * and in code.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    /**
     * Set true in onResume and false in onPause. The delayed senders wait on it so nothing is
     * emitted while the screen is paused or not yet shown.
     */
    var appIsReady = false
    /**
     * Assigned in onCreate from the NavHostFragment. manageChildRequests uses it, so requests must
     * not run before onCreate has finished.
     */
    lateinit var navController: NavController
    /**
     * Counts taps on the drawer logo and resets to 0 when it reaches SECRET_TAP_NB_LIMIT.
     */
    var secretTapNb = 0
    /**
     * Holds the childRequest subscription. It is cleared on every pause and filled again on every
     * resume.
     */
    private var dispoable = CompositeDisposable()
    /**
     * Example: with a limit of 10, the tenth tap opens the import/export dialog and the count
     * returns to 0, so ten more taps are needed to open it again.
     */
    val SECRET_TAP_NB_LIMIT = 10

    /**
     * The steps run in order. Remote config starts fetching early. The launch intent goes through
     * onNewIntent so notification taps that start the app are handled the same way as ones that
     * arrive later. The layout is inflated before permissions and initApp, which need its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //FIREBASE
        manageRemoteConfig()

        //NOTIFICATIONS
        onNewIntent(intent)

        LogManager.logDebug("MainActivity - onCreate")

        setContentView(R.layout.activity_main)

        //ADS
        MobileAds.initialize(this) { }

        // If the user declines, initPermissions shows an explanation and asks again.
        initPermissions()

        // Must run before setupActionBarWithNavController, because that call needs the support
        // action bar that initApp sets.
        initApp()

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // Takes the controller from the fragment because findNavController on the view id cannot
        // be used reliably this early in onCreate.
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home, R.id.nav_settings
            ), drawerLayout
        )
        // Passing drawerLayout makes the toolbar show a drawer button on top-level screens and an
        // Up arrow elsewhere.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

            // Counts are read from ItemsManager each time the drawer opens, so they reflect any
            // change made since it was last shown.
            override fun onDrawerOpened(drawerView: View) {
                //sending total items at the opening of drawer
                navView.findViewById<TextView>(R.id.textView_total).text =
                    getString(R.string.drawer_total_items) + " " + ItemsManager.getAllCurrentItems().size
                navView.findViewById<TextView>(R.id.textView_item_wantedList).text =
                    getString(R.string.drawer_total_wantedList) + " " + ItemsManager.getAllWantedItems().size
                navView.findViewById<TextView>(R.id.textView_item_toEat).text =
                    getString(R.string.drawer_total_toEat) + " " + ItemsManager.getAllToEatItems().size
                navView.findViewById<TextView>(R.id.textView_item_alreadyOpen).text =
                    getString(R.string.drawer_total_alreadyOpen) + " " + ItemsManager.getAllAlreadyOpenItems().size
                navView.findViewById<TextView>(R.id.textView_item_olds).text =
                    getString(R.string.navBar_previousItems) + ": " + ItemsManager.getAllPreviousItems().size
            }

            override fun onDrawerClosed(drawerView: View) {
                //nothing
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })

        // Returning true marks the tapped item as handled and selected. Unknown ids return false,
        // so they are not highlighted.
        navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_rateApp -> {
                    openAppStorePage()
                }
                R.id.nav_openAllMyApps -> {
                    showOthersAppOnMarket()
                }
                R.id.nav_home, R.id.nav_settings -> {
                    navController.navigate(menuItem.itemId)
                    drawerLayout.closeDrawer(GravityCompat.START, true)
                    FirebaseAnalytics.getInstance(applicationContext).logEvent(
                        FirebaseEvents.open_settings.name, null
                    )
                }
                // The drawer only emits the request; the actual clearing is left to whichever
                // subscriber handles clearAllItems.
                R.id.nav_clearAllItems -> {
                    drawerLayout.closeDrawer(GravityCompat.START, true)
                    mainActionsListener.onNext(Pair(MAIN_ACTIONS.clearAllItems, null))
                }
                R.id.nav_openTuto -> {
                    DialogManager.getTutoDialog()?.show()
                }
                else -> return@setNavigationItemSelectedListener false
            }
            // Reached by every listed branch except the else branch, which has already returned
            // false.
            return@setNavigationItemSelectedListener true
        }

        //developper load data
        navView.post {
            // Posting waits until the navigation view's header has been attached, so the logo can
            // be found. Any error is only logged, so a missing view never breaks the drawer.
            try {
                val logoView = navView.findViewById<ImageView>(R.id.imageView)
                if (logoView != null) {
                    logoView.setOnClickListener {
                        secretTapNb++
                        if (secretTapNb == SECRET_TAP_NB_LIMIT) {
                            // The dialog is declared before it is built so its own listener
                            // callbacks can dismiss it before starting the import or export.
                            secretTapNb = 0
                            var secretDialog: AlertDialog? = null
                            secretDialog = DialogManager.getSecretDialog(
                                this,
                                object : DialogManager.SecretDialogListener {
                                    override fun onLoad() {
                                        secretDialog?.dismiss()
                                        importDataFromJsonFile()
                                    }

                                    override fun onSave() {
                                        secretDialog?.dismiss()
                                        createJsonExportFile()
                                    }
                                })
                            secretDialog?.show()
                        }
                    }
                }
            } catch (ex: Exception) {
                LogManager.logDebug("error - drawer image - ${ex.message}")
            }
        }
    }

    /**
     * The toolbar state is the inverse of the mosaic preference. Example: if mosaic is stored as
     * true, listStyleState becomes false and the icon is set with true.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar, menu)
        ToolbarManager.init(this, menu, findViewById(R.id.toolbar))
        ToolbarManager.listStyleState = !PreferencesManager.isMosaicViewType(this)
        ToolbarManager.setListIconStyleByState(applicationContext, !ToolbarManager.listStyleState)
        return true
    }

    /**
     * Every activity result is forwarded to activityForResultsListener, so a fragment that started
     * the request receives it by subscribing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityForResultsListener.onNext(ActivityResultData(requestCode, resultCode, data))
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Back handling is left to subscribers of mainActionsListener. Super is not called here, so
     * the activity does not close on its own.
     */
    override fun onBackPressed() {
        mainActionsListener.onNext(Pair(MAIN_ACTIONS.backPress, null))
    }

    override fun onResume() {
        super.onResume()
        appIsReady = true
        LogManager.logDebug("MainActivity - onResume", "D2LOG")
        // Paired with dispoable.clear in onPause, so at most one childRequest subscription is live
        // and each request navigates only once.
        initDisposable()
    }

    /**
     * Closes the shared database when this activity is destroyed, since initApp opened it.
     */
    override fun onDestroy() {
        super.onDestroy()
        DatabaseManager.getInstance().closeDatabase()
    }

    override fun onPause() {
        super.onPause()
        appIsReady = false
        LogManager.logDebug("MainActivity - onPause", "D2LOG")

        // clear disposes the subscriptions but keeps the container usable, unlike dispose, so
        // initDisposable can add to it again on the next resume.
        dispoable.clear()
    }

    /**
     * Checks run in a fixed order and the first match returns. The order is DO_NOTHING, then the
     * package-prefixed SEND_ITEM action, then the limit-date, last-week, last-day and expired
     * extras. Every handled case calls cleanIntentStack, so the same intent is not handled twice.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogManager.logDebug("MainActivity - onNewIntent")

        // A null intent, or one that matches none of the cases below, is ignored.
        if (intent != null) {
            if (intent.action == IntentActions.DO_NOTHING.name) {
                LogManager.logDebug("onNewIntent - DO_NOTHING")
                return
            }
            //SEND ITEM INTENT MANAGER
            if (intent.action == this.applicationContext.packageName + "." + IntentActions.SEND_ITEM.name) {
                // The item arrives as JSON text in EXTRA_TEXT. Without it, the intent is still
                // consumed but nothing is sent.
                val json = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (json != null) manageItemReception(json)
                cleanIntentStack()
                return
            }

            //notifications managers
            //limit date reminder
            val limitDateExtra = intent.getStringArrayExtra(NotificationsManager.CHECK_LIMIT_DATE_EXTRA_KEY)
            // The limit-date, last-week and last-day notifications all carry item ids as a string
            // array and lead to the same limit dialog. Only the analytics event differs between
            // them.
            if (limitDateExtra != null) {
                FirebaseAnalytics.getInstance(applicationContext).logEvent(
                    FirebaseEvents.notifWeeksLimitOpened.name, null
                )
                manageShowLimitAction(limitDateExtra.toList())
                cleanIntentStack()
                return
            }

            //last week
            val lastWeekExtra = intent.getStringArrayExtra(NotificationsManager.LAST_WEEK_REMINDER_EXTRA_KEY)
            if (lastWeekExtra != null) {
                FirebaseAnalytics.getInstance(applicationContext).logEvent(
                    FirebaseEvents.notifLastWeekOpened.name, null
                )
                manageShowLimitAction(lastWeekExtra.toList())
                cleanIntentStack()
                return
            }

            //last day
            val lastDayExtra = intent.getStringArrayExtra(NotificationsManager.LAST_DAY_REMINDER_EXTRA_KEY)
            if (lastDayExtra != null) {
                FirebaseAnalytics.getInstance(applicationContext).logEvent(
                    FirebaseEvents.notifLastDayOpened.name, null
                )
                manageShowLimitAction(lastDayExtra.toList())
                cleanIntentStack()
                return
            }

            //expired request
            val expiredExtra = intent.getStringArrayExtra(NotificationsManager.EXPIRED_REMINDER_EXTRA_KEY)
            // Expired notifications carry no ids that are used here; they only request the to-eat
            // section.
            if (expiredExtra != null) {
                FirebaseAnalytics.getInstance(applicationContext).logEvent(
                    FirebaseEvents.notifExpiredOpened.name, null
                )

                manageShowToEatSectionRequest()
                cleanIntentStack()
                return
            }

        }
    }

    /**
     * Registers local defaults and starts an asynchronous fetch. The AdManager triggers change
     * only after the fetch succeeds, so until then the built-in values apply.
     */
    private fun manageRemoteConfig() {
        //FIREBASE
        val remoteConfig = Firebase.remoteConfig
        val configDataSettings = remoteConfigSettings { }

        // An empty settings block keeps the library's default fetch interval.
        remoteConfig.setConfigSettingsAsync(configDataSettings)
        val defaultsValues: MutableMap<String, Any> = LinkedHashMap()
        defaultsValues[AppManager.FirebaseConfigData.counter_modif_ad_value.name] =
            AdManager.COUNTER_MODIF_AD_TRIGGER
        defaultsValues[AppManager.FirebaseConfigData.counter_cloud_synch_ad_value.name] =
            AdManager.COUNTER_SYNCH_AD_TRIGGER

        // Defaults are the current AdManager triggers, so a missing remote key reads back the same
        // value the app already uses.
        remoteConfig.setDefaultsAsync(defaultsValues)
        remoteConfig.fetchAndActivate()
            .addOnSuccessListener {
                var temp =
                    remoteConfig.getLong(AppManager.FirebaseConfigData.counter_cloud_synch_ad_value.name)
                // Only positive remote values replace the trigger. Example: a fetched 0 or -1
                // leaves the local value unchanged, while 5 sets it to 5.
                if (temp > 0)
                    AdManager.COUNTER_SYNCH_AD_TRIGGER = temp.toInt()

                temp =
                    remoteConfig.getLong(AppManager.FirebaseConfigData.counter_modif_ad_value.name)
                if (temp > 0)
                    AdManager.COUNTER_MODIF_AD_TRIGGER = temp.toInt()

                LogManager.logDebug(
                    "remoteConfig : counter_cloud_download_ad_value:${AdManager.COUNTER_SYNCH_AD_TRIGGER} / counter_modif_ad_value:${AdManager.COUNTER_MODIF_AD_TRIGGER}"
                )
            }
    }

    /**
     * Opens this app's own store page, built from the package name, in whichever app handles
     * ACTION_VIEW for that link.
     */
    private fun openAppStorePage() {
        val link = "https://play.google.com/store/apps/details?id=$packageName"
        FirebaseAnalytics.getInstance(applicationContext).logEvent(
            FirebaseEvents.rate_app.name, null
        )
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /**
     * Logs the event before leaving, so it is recorded even if the user does not come back.
     */
    private fun showOthersAppOnMarket() {
        FirebaseAnalytics.getInstance(applicationContext).logEvent(
            FirebaseEvents.show_other_apps_market.name, null
        )
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "https://play.google.com/store/apps/developer?id=RalroVia"
                )
            )
        )
    }

    /**
     * Requests both storage permissions through PermissionsManager, which reports the result to
     * the listener.
     */
    private fun initPermissions() {
        PermissionsManager.checkPermissions(this, object : PermissionsManager.PermissionsAnswerListener {
            override fun onGranted() {
                //nothing
            }

            // A decline shows the explanation and calls initPermissions again, so the request
            // repeats for as long as the user keeps declining.
            override fun onDecline() {
                val msg = getString(R.string.permission_not_granted_explanation)
                DisplayerManager.showLongSnack(msg)
                initPermissions()
            }
        }, listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ))
    }

    /*
import export
 */
    internal fun createJsonExportFile() {
        // The drawer is closed first because this is reached from the dialog shown on the drawer
        // logo. The progress dialog then stays visible until one of the callbacks below hides it.
        LogManager.logDebug("createJsonExportFile")
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START, true)

        DisplayerManager.showProgressDialog(getString(R.string.please_wait))
        // Collecting all app data runs on a background thread so the UI is not blocked during the
        // export.
        thread {
            FileManager.createJsonFromAppData(object : FileManager.AppDataSaving {
                override fun onDone(jsonData: String) {
                    // The JSON is passed as a one-element list. The folder and file names come
                    // from string resources, so the export always goes to the same path.
                    FileManager.saveInFile(this@MainActivity,
                        object : FileManager.FileListener {
                            override fun onSuccess() {
                                DisplayerManager.hideProgressDialog()
                                DisplayerManager.showLongSnack("Export terminé !")
                            }

                            override fun onError(msg: String) {
                                DisplayerManager.hideProgressDialog()
                                DisplayerManager.showLongSnack("Error saving file !")
                            }

                        }, listOf(jsonData), resources.getString(R.string.data_directory_name),
                        resources.getString(R.string.json_export_file_name),
                        false
                    )
                }

                // A failure while building the JSON only hides the progress dialog and shows no
                // message.
                override fun onFail() {
                    DisplayerManager.hideProgressDialog()
                }
            })
        }
    }

    /**
     * onPrepare shows the progress dialog. onDone or onFail must hide it, which both of them do.
     */
    internal fun importDataFromJsonFile() {
        LogManager.logDebug("openJsonImportFile")
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START, true)

        FileManager.getDataFromJson(this, object : FileManager.AppDataRetrieving {
            override fun onDone(jsonData: String) {
                // The file is parsed before the database is cleared, so a file that is not an
                // export leaves the data as it was; work runs off the main thread, and
                // manageChildRequests moves navigation back onto the UI thread.
                thread {
                    val parser = try {
                        // Gson can leave Kotlin non-null list fields as null. Reading both sizes
                        // here forces a NullPointerException inside the try, so JSON without items
                        // or images is rejected as null.
                        Gson().fromJson(jsonData, JsonDataParser::class.java).also { it.items.size; it.itemImagesExport.size }
                    } catch (e: Exception) {
                        null
                    }
                    // Reports the failure through onFail, which hides the progress dialog and
                    // shows the error text, and stops before the database is touched.
                    if (parser == null) return@thread onFail(getString(R.string.an_error_occurred))
                    DatabaseManager.getInstance().clearDatabase(applicationContext)
                    extractAndSaveData(parser)
                    // The in-memory item lists are rebuilt from the database just refilled, so
                    // screens show the imported data.
                    ItemsManager.initLocalItemsWithDb(true)
                    manageChildRequests(CHILD_REQUESTS.openHome, 0)
                    DisplayerManager.showLongSnack(getString(R.string.data_load_done))
                    DisplayerManager.hideProgressDialog()
                }
            }

            override fun onPrepare() {
                DisplayerManager.showProgressDialog(getString(R.string.please_wait))
            }

            override fun onFail(msg: String) {
                DisplayerManager.hideProgressDialog()
                DisplayerManager.showLongSnack("Erreur, $msg")
            }
        })
    }

    /**
     * Each stored map becomes one database document. Images are first wrapped in ItemImage to get
     * their map, so they are saved the same way as items.
     */
    internal fun extractAndSaveData(parser: JsonDataParser) {
        LogManager.logDebug("extractAndSaveData")

        parser.items.forEach { item ->
            DatabaseManager.getInstance().createAndSaveDocument(item.map)
        }
        parser.itemImagesExport.forEach { item ->
            DatabaseManager.getInstance().createAndSaveDocument(ItemImage(item).map)
        }
    }

    /*
    ACTIVITIES MESSAGING
     */
    class ActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)

    /**
     * Payloads as sent from this class: showLimitDialog carries a List<String> of item ids and
     * itemReception carries the item JSON. Every other action sent here carries null.
     */
    enum class MAIN_ACTIONS {
        backPress, clearAllItems, showLimitDialog, showToEatSection, firestoreUpload, firestoreDownload, itemReception,
        errorDbOpening
    }

    /**
     * Requests a fragment can send on childRequest, which manageChildRequests handles.
     */
    enum class CHILD_REQUESTS {
        openHome
    }

    /**
     * The subjects are static, so fragments can use them without holding a reference to the
     * activity. A PublishSubject drops events sent while no one is subscribed, which is why the
     * senders below wait for appIsReady.
     */
    companion object {
        /**
         * Fed by onActivityResult.
         */
        val activityForResultsListener = PublishSubject.create<ActivityResultData>()
        /**
         * Events flow from the activity out to its fragments. The second value of the Pair is the
         * optional payload described on MAIN_ACTIONS.
         */
        val mainActionsListener = PublishSubject.create<Pair<MAIN_ACTIONS, Any?>>()
        //from fragment to main activity
        val childRequest = PublishSubject.create<Pair<CHILD_REQUESTS, Any>>()
    }

    /**
     * Called from onResume. Each call adds a new subscription, so it relies on onPause clearing
     * the previous one.
     */
    fun initDisposable() {
        dispoable.addAll(
            childRequest.subscribe {
                manageChildRequests(it.first, it.second)
            }
        )
    }

    fun manageChildRequests(request: CHILD_REQUESTS, data: Any) {
        // Requests can arrive from background threads, for example the import thread, and
        // navigation must run on the main thread.
        runOnUiThread {
            when (request) {
                CHILD_REQUESTS.openHome -> {
                    navController.navigate(R.id.nav_home)
                }
            }
        }
    }

    /**
     * The snackbar container is registered before the database is opened, so a later error message
     * has somewhere to appear.
     */
    private fun initApp() {
        //toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        //snack listener
        DisplayerManager.init(this, findViewById(R.id.coordinatorLayout_snackbar))

        //database
        if (!DatabaseManager.getInstance().openOrCreateDatabase(applicationContext)) manageDbError()
    }


    /**
     * Reschedules itself every 200 ms until the activity is resumed. Example: if onResume comes
     * 450 ms after the failure, the error is sent on the third check, at about 600 ms.
     */
    private fun manageDbError() {
        //database opening failed, notify once the app is ready, check each 200ms
        Handler().postDelayed({
            if (appIsReady) {
                mainActionsListener.onNext(Pair(MAIN_ACTIONS.errorDbOpening, null))
            } else {
                manageDbError()
            }
        }, 200)
    }

    /**
     * Replaces the activity's intent with a DO_NOTHING action, so any later onNewIntent(intent)
     * call in this instance returns at the first check.
     */
    private fun cleanIntentStack() {
        intent = Intent(IntentActions.DO_NOTHING.name)
    }

    /*
    REMINDERS
     */
    private fun manageItemReception(jsonItem: String) {
        //wait the app is awaken to send data, check each 200ms if app is ready
        Handler().postDelayed({
            // Same 200 ms polling as manageDbError. The JSON is captured in the closure and sent
            // only once, after appIsReady becomes true.
            if (appIsReady) {
                LogManager.logDebug("manageItemReception")
                mainActionsListener.onNext(Pair(MAIN_ACTIONS.itemReception, jsonItem))
            } else {
                manageItemReception(jsonItem)
            }
        }, 200)
    }

    /**
     * Polls in the same way and then asks for the to-eat section with no payload.
     */
    private fun manageShowToEatSectionRequest() {
        //wait the app is awaken to send data, check each 200ms if app is ready
        Handler().postDelayed({
            if (appIsReady) {
                LogManager.logDebug("manageShowToEatSectionRequest")
                mainActionsListener.onNext(Pair(MAIN_ACTIONS.showToEatSection, null))
            } else {
                manageShowToEatSectionRequest()
            }
        }, 200)
    }

    /**
     * Polls in the same way and then sends the notification's item ids with showLimitDialog.
     */
    private fun manageShowLimitAction(itemsId: List<String>) {
        //wait the app is awaken to send data, check each 200ms if app is ready
        Handler().postDelayed({
            if (appIsReady) {
                LogManager.logDebug("extraLimitDate sent !")

                mainActionsListener.onNext(Pair(MAIN_ACTIONS.showLimitDialog, itemsId))
            } else {
                manageShowLimitAction(itemsId)
            }
        }, 200)
    }
}
