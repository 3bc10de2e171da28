/*
 * Restarts background limit date checking after the device boots or the app is replaced, by
 * handing the context to ProcessManager for either of those two broadcast actions. Other actions
 * are ignored.
 */
package fr.ralrovia.myfreezer.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import fr.ralrovia.myfreezer.managers.LogManager
import fr.ralrovia.myfreezer.managers.ProcessManager

class StartUpReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            LogManager.logDebug( "Startup Receiver !")
            context?.let { ProcessManager.initBackgroundLimitDateChecking(it) }
        }
    }
}
