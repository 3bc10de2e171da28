// Working replacement for RxPermissions (com.tbruyelle.rxpermissions2): checks grants through the
// platform and, for a request, asks the platform through the activity's result registry, then
// emits one Permission per answered name with the platform's answer; an interrupted request (the
// platform answers with no names) emits nothing. The activity must be a ComponentActivity (any
// AppCompatActivity is one).
package com.tbruyelle.rxpermissions2

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

data class Permission(val name: String, val granted: Boolean)

class RxPermissions(private val activity: Activity) {

    fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Asks on subscription (on the main thread); a permission the answer leaves out is not emitted. */
    fun requestEach(vararg permissions: String): Observable<Permission> = Observable.create { emitter ->
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "rxpermissions#" + requests.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { answers ->
            launcher.unregister()
            permissions.filter { it in answers }.forEach { emitter.onNext(Permission(it, answers[it] == true)) }
            emitter.onComplete()
        }
        // Always asks the platform, even for names already granted; RxPermissions emits those as
        // granted without asking.
        launcher.launch(arrayOf(*permissions))
    }

    private companion object {
        val requests = AtomicInteger()
    }
}
