/*
 * Debounces taps by rejecting calls within 500 ms of the last accepted one, otherwise recording
 * the current time and accepting.
 */
package fr.ralrovia.myfreezer.managers

import android.os.SystemClock

class ClickManager {
    companion object {
        private var lastClickTime: Long? = null
        private const val INTERVAL_BETWEEN_CLICKS = 500

        fun isClickValid() : Boolean {
            lastClickTime?.let {
                if ((SystemClock.elapsedRealtime() - it) < INTERVAL_BETWEEN_CLICKS) {
                    return false
                }
            }
            lastClickTime = SystemClock.elapsedRealtime()
            return true
        }
    }
}
