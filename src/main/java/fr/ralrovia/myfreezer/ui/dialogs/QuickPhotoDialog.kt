/*
 * Shows a dialog with a back-camera preview and a capture button, and hands the captured photo to
 * a QuickPhotoListener as a Bitmap. Construction inflates the layout and sizes the preview from
 * the display height. It then binds the preview and ImageCapture use cases to a dialog-owned
 * lifecycle once the camera provider is ready. A click shows a progress dialog and requests an
 * in-memory image on a single-thread executor; a worker thread rotates and optionally resizes it
 * before calling onCaptureDone, or calls onFail on failure. onStart and onStop drive the private
 * lifecycle, and onStop also shuts the executor down.
 */
package fr.ralrovia.myfreezer.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import android.view.View
import android.widget.Button
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import fr.ralrovia.myfreezer.MainActivity
import fr.ralrovia.myfreezer.R
import fr.ralrovia.myfreezer.managers.ImageManager
import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.ui.managers.DisplayerManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class QuickPhotoDialog(
    context: Context,
    private val listener: QuickPhotoListener,
    private val activity: FragmentActivity?,
    private val photoResolution: Size?
) :
    Dialog(context, R.style.CustomDialog) {
    /**
     * Divides the display height in pixels; a 2000 px display gives a 1379 px preview (2000 / 1.45
     * = 1379.3, truncated).
     */
    val CAMERA_PREVIEW_HEIGHT_RATIO = 1.45 //proportion comparing display height and this height
    /**
     * Fallback height in dp, kept only when the window, window manager or display is null.
     */
    val DEFAULT_CAMERA_PREVIEW_HEIGHT_DP = 500

    private val dialogView: View
    private var imageCapture: ImageCapture? = null
    /**
     * Receives ImageCapture callbacks; created in init and shut down in onStop.
     */
    private var cameraExecutor: ExecutorService
    /**
     * Built before the init block runs, and its own init already moves it to STARTED, so bound use
     * cases become active as soon as binding completes, before onStart.
     */
    private val localLifeCycle = LocalLifeCycle()

    init {
        // The cast throws when activity is null or not a MainActivity, so the dialog cannot be
        // built without one.
        dialogView = (activity as MainActivity).layoutInflater.inflate(R.layout.dialog_quick_photo, null)
        setContentView(dialogView)

        //adjust size camera preview / display
        var height = DisplayerManager.dpToPx(DEFAULT_CAMERA_PREVIEW_HEIGHT_DP)
        window?.windowManager?.defaultDisplay?.height?.also { displayHeight ->
            height =  (displayHeight / CAMERA_PREVIEW_HEIGHT_RATIO).toInt()
        }
        // Both calls look the preview up again; requestLayout makes the new height take effect.
        findViewById<PreviewView>(R.id.camera_preview).layoutParams.height = height
        findViewById<PreviewView>(R.id.camera_preview).requestLayout()

        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so the view lookup and binding in
        // bindCameraPreview happen on the UI thread.
        cameraProviderFuture.addListener(
            {
                val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()
                bindCameraPreview(cameraProvider)
            }, ContextCompat.getMainExecutor(context)
        )

        cameraExecutor = Executors.newSingleThreadExecutor()

        initListener()
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    private fun bindCameraPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()
        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()

        preview.setSurfaceProvider(findViewById<PreviewView>(R.id.camera_preview).surfaceProvider)

        val builder = ImageCapture.Builder()
            .setCaptureMode(
                ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
            )
        // Without a requested resolution only a 4:3 ratio is targeted; otherwise CameraX picks a
        // size near photoResolution.
        if(photoResolution == null) {
            builder.setTargetAspectRatio(
                AspectRatio.RATIO_4_3
            )
        } else {
            builder.setTargetResolution(photoResolution)
        }
        val capture = builder.build()
        imageCapture = capture

        // Tying the use cases to localLifeCycle makes the camera follow this dialog's start and
        // stop rather than the activity's.
        cameraProvider.bindToLifecycle(localLifeCycle, cameraSelector, capture, preview)
    }

    private fun initListener() {
        dialogView.findViewById<Button>(R.id.button_takePicture).setOnClickListener {
            DisplayerManager.showProgressDialog()
            activity?.also {
                try {
                    // These callbacks are delivered on cameraExecutor.
                    val flowImageListener = object : ImageCapture.OnImageCapturedCallback() {
                        override fun onCaptureSuccess(image: ImageProxy) {
                            // Conversion runs on a new thread, so onCaptureDone, onFail and
                            // hideProgressDialog are called off the main thread.
                            thread {
                                var bmp: Bitmap? = ImageManager.imageProxyToBitmap(image)

                                // A null conversion result hides the progress dialog and reports
                                // onFail.
                                if (bmp != null) {

                                    //rotate the image when it was captured rotated
                                    if (image.imageInfo.rotationDegrees != 0) {
                                        bmp = ImageManager.rotateBitmap(bmp, image.imageInfo.rotationDegrees.toFloat())
                                    }


                                    //resize to the largest side of the requested resolution
                                    photoResolution?.also {

                                        // The longer side of the requested size is used:
                                        // Size(1080, 1920) gives 1920, passed to resizeImage as
                                        // both width and height bounds.
                                        var desiredWidth: Int = it.width
                                        if(it.height > it.width) {
                                            //portrait
                                            desiredWidth = it.height
                                        }
                                        bmp = ImageManager.resizeImage(bmp!!, desiredWidth, desiredWidth, true)
                                    }

                                    listener.onCaptureDone(bmp!!)
                                    DisplayerManager.hideProgressDialog()

                                } else {
                                    DisplayerManager.hideProgressDialog()
                                    listener.onFail()
                                }
                            }
                        }

                        // A capture error ends the wait; the listener tells the user.
                        override fun onError(exception: ImageCaptureException) {
                            DisplayerManager.hideProgressDialog()
                            listener.onFail()
                        }
                    }

                    // Until the provider listener has run, imageCapture is null, so the call is
                    // skipped and no listener callback follows.
                    imageCapture?.takePicture(cameraExecutor, flowImageListener)

                } catch (e: Exception) {
                    LogManager.logDebug("error - button_takePicture - " + e.message)
                    DisplayerManager.hideProgressDialog()
                    val message = context.getString(R.string.an_error_occurred)
                    DisplayerManager.showLongSnack(message)
                    listener.onFail()
                }
            }
        }

    }

    override fun onStart() {
        super.onStart()
        localLifeCycle.start()
    }

    override fun onStop() {
        super.onStop()
        // The lifecycle drops to CREATED, which stops the bound camera use cases.
        localLifeCycle.stop()
        cameraExecutor.shutdown()
    }

    interface QuickPhotoListener {
        fun onCaptureDone(bitmap: Bitmap)

        fun onFail()
    }

    /**
     * A minimal LifecycleOwner that lets the dialog start and stop the camera binding
     * independently of any activity.
     */
    inner class LocalLifeCycle : LifecycleOwner {

        private val _lifecycleRegistry: LifecycleRegistry by lazy { LifecycleRegistry(this) }

        init {
            _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun stop() {
            _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }

        fun start() {
            _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        override val lifecycle: Lifecycle get() = _lifecycleRegistry

    }
}
