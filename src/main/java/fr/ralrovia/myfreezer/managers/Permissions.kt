/*
 * Holds static helpers for Android runtime permissions and device state. Every grant check goes
 * through one private ContextCompat lookup. Every permission request goes through one private
 * helper that passes a fixed request code. The last two functions read the system location mode
 * setting and the active network. The request codes are shared with PermissionsManager, which uses
 * the all-files code to match an activity result.
 */
package fr.ralrovia.myfreezer.managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class Permissions
{
    companion object
    {
        // Each code is passed as the request code, so the result callback can tell which request
        // an answer belongs to; the values must stay distinct.
        val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1
        val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2
        val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3
        val MY_PERMISSIONS_REQUEST_INTERNET = 4
        val MY_PERMISSIONS_REQUEST_ALL_EXTERNAL_STORAGE_ACCESS = 5

        // True only when the system reports PERMISSION_GRANTED; a denied permission and one not
        // declared in the manifest both give false.
        private fun isPermissionGranted(context: Context, permission: String): Boolean = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        fun isLocationPermissionGranted(context: Context): Boolean = isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

        fun isManageExternalStoragePermissionGranted(context: Context): Boolean = isPermissionGranted(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)

        fun isReadExternalStoragePermissionGranted(context: Context): Boolean = isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

        fun isWriteExternalStoragePermissionGranted(context: Context): Boolean = isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        fun isInternetPermissionGranted(context: Context): Boolean = isPermissionGranted(context, Manifest.permission.INTERNET)

        private fun getPermission(activity: Activity, permission: String, permissionId: Int)
        {
            // The request runs asynchronously, and the user's answer is delivered to the
            // activity's permission-result callback with permissionId, not returned here.
            ActivityCompat.requestPermissions(activity, arrayOf(permission), permissionId)

            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }

        fun getLocationPermission(activity: Activity) = getPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)

        fun getReadExternalStroragePermission(activity: Activity) = getPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)

        fun getWriteExternalStroragePermission(activity: Activity) = getPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)

        fun getInternetPermission(activity: Activity) = getPermission(activity, Manifest.permission.INTERNET, MY_PERMISSIONS_REQUEST_INTERNET)

        // If the setting cannot be read, the default LOCATION_MODE_OFF is used, so a missing value
        // counts as disabled.
        fun isLocationEnabled(context: Context): Boolean = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF

        fun isInternetAvailable(context: Context) : Boolean
        {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
            // A null active network, meaning no connection, compares unequal to true and yields
            // false.
            return activeNetwork?.isConnectedOrConnecting == true
        }

    }
}
