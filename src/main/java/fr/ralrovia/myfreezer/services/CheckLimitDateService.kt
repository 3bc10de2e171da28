package fr.ralrovia.myfreezer.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process

import fr.ralrovia.myfreezer.managers.LogManager

/**
 * The test loop runs ten times with two seconds between steps, then stops the service.
 */
class CheckLimitDateService : Service() {

    private var serviceLooper: Looper? = null
    private var serviceHandler: ServiceHandler? = null
    var loopNb = 0

    // Handler that receives messages from the thread
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            LogManager.logDebug("CheckLimitDateService handleMessage")
            testLoop(msg.arg1)
        }
    }

    override fun onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        LogManager.logDebug("CheckLimitDateService onCreate")
        // The thread is started before its looper is read, so the handler can be built on it.
        HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND).apply {
            start()
            serviceLooper = looper

            // Get the HandlerThread's Looper and use it for our Handler
            serviceHandler = ServiceHandler(looper)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogManager.logDebug("CheckLimitDateService onStartCommand " + flags + " " + startId)
        // The start id goes along in arg1, so stopSelf only stops the service if no later start
        // has come in.
        serviceHandler?.obtainMessage()?.also { msg ->
            msg.arg1 = startId
            serviceHandler?.sendMessage(msg)
        }

        // If we get killed, after returning from here, restart
        return START_STICKY
    }

    private fun testLoop(startId: Int) {
        // loopNb is not reset, so after ten steps any later start stops the service at once.
        if (loopNb < 10) {
            // Handler() with no argument takes the current thread's looper, which here is the
            // service thread.
            Handler().postDelayed( {
                LogManager.logDebug("loop " + loopNb)
                loopNb++
                testLoop(startId)
            }, 2000)
        }
        else {
            stopSelf(startId)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        LogManager.logDebug("CheckLimitDateService onBind")
        return null
    }

    override fun onDestroy() {
        LogManager.logDebug("CheckLimitDateService onDestroy")
        serviceLooper?.quitSafely()
    }
}
