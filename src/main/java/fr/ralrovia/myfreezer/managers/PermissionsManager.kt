/*
 * Wraps runtime permission requests in a two-callback listener built on RxPermissions.
 * checkPermissions reduces the requested list to the permissions not yet granted and calls
 * onGranted at once if none remain. Otherwise it hands them to getPermissions, which collects one
 * result per permission before deciding. On Android 11 and later, storage access opens the
 * all-files access settings screen and waits for the matching result on
 * MainActivity.activityForResultsListener. Older versions go through checkPermissions with the
 * write permission, and both paths report through PermissionsAnswerListener.
 */
package fr.ralrovia.myfreezer.managers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings

import androidx.core.app.ActivityCompat

import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import fr.ralrovia.myfreezer.MainActivity

import io.reactivex.disposables.Disposable

class PermissionsManager
{
    // Receives the outcome: onGranted when every requested permission ends up granted, onDecline
    // when any is refused.
    interface PermissionsAnswerListener
    {
        fun onGranted()

        fun onDecline()
    }

    companion object
    {
        @JvmStatic
        fun checkPermissions(activity: Activity, permissionAnswerListener : PermissionsAnswerListener, permissionsList: List<String>)
        {
            val rxPermissions = RxPermissions(activity)
            val permissionsToGetList = mutableListOf<String>()
            permissionsList.forEach {
                // Only ungranted permissions are requested; for example, with [A, B] where A is
                // already granted, only B is asked for.
                if(!rxPermissions.isGranted(it))
                {
                    permissionsToGetList.add(it)
                }
            }

            // With nothing left to ask, the result is reported synchronously and no dialog is
            // shown.
            if(permissionsToGetList.isEmpty())
            {
                permissionAnswerListener.onGranted()
            }
            else
            {
                getPermissions(rxPermissions, permissionAnswerListener, permissionsToGetList)
            }
        }

        @JvmStatic
        private fun getPermissions(rxPermission: RxPermissions, permissionAnswerListener: PermissionsAnswerListener, permissionsToGetList: List<String>)
        {
            val permissionsResultList = mutableListOf<Permission>()
            rxPermission.requestEach(*permissionsToGetList.toTypedArray()).subscribe {

                permissionsResultList.add(it);

                // requestEach emits one result per requested permission, so with three missing
                // permissions the decision is made on the third emission and earlier emissions are
                // only stored.
                if(permissionsResultList.size == permissionsToGetList.size)
                {
                    if(checkPermissionsResult(permissionsResultList))
                    {
                        permissionAnswerListener.onGranted()
                    }
                    else
                    {
                        permissionAnswerListener.onDecline()
                    }
                }
            }
        }

        @JvmStatic
        fun checkPermissionsResult(permissionsResultList: List<Permission>): Boolean
        {
            permissionsResultList.forEach {
                if(!it.granted)
                {
                    return false
                }
            }

            return true
        }

        @JvmStatic
        fun hasExternalPackageStoragePermission(activity: Activity): Boolean
        {
            // All-files access from Android 11 on, write permission before
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Environment.isExternalStorageManager()
            }
            else
            {
                val context = activity.applicationContext
                return Permissions.isWriteExternalStoragePermissionGranted(context)
            }
        }

        @JvmStatic
        fun requestExternalPackageStoragePermission(activity: Activity, listener: PermissionsAnswerListener)
        {
            val options = Bundle()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                try
                {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    // The package URI points the settings screen at this app's own entry.
                    intent.data = Uri.parse(String.format("package:%s", activity.packageName))
                    ActivityCompat.startActivityForResult(activity, intent, Permissions.MY_PERMISSIONS_REQUEST_ALL_EXTERNAL_STORAGE_ACCESS, options)
                    var disposable : Disposable? = null
                    // The subscription is made after the activity starts; results for other request
                    // codes are ignored.
                    disposable = MainActivity.activityForResultsListener.subscribe {
                        // The subscription starts after the settings screen is launched.
                        if (it.requestCode == Permissions.MY_PERMISSIONS_REQUEST_ALL_EXTERNAL_STORAGE_ACCESS)
                        {
                            if (hasExternalPackageStoragePermission(activity))
                            {
                                listener.onGranted()
                            }
                            else
                            {
                                listener.onDecline()
                            }

                            // Disposes after this request's result, so the listener is called at
                            // most once per request.
                            disposable?.dispose()
                        }
                    }
                }
                catch (e: Exception)
                {
                    // Any exception while building or starting the intent, or while subscribing,
                    // is reported as a decline.
                    listener.onDecline()
                }
            }
            else
            {
                // Below Android 11 this falls back to the runtime WRITE_EXTERNAL_STORAGE request,
                // and the anonymous listener forwards both outcomes unchanged.
                checkPermissions(activity, object : PermissionsAnswerListener
                {
                    override fun onGranted()
                    {
                        listener.onGranted()
                    }

                    override fun onDecline()
                    {
                        listener.onDecline()
                    }

                } , listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }
}
