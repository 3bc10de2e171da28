// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): there is no server, so
// the defaults set are kept and a fetch activates them.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()
    private val active = HashMap<String, Any>()

    /**
     * The settings are ignored here; Firebase takes its fetch timeout and interval from them.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        synchronized(this) {
            this.defaults.clear()
            this.defaults.putAll(defaults)
        }
        return Tasks.forResult(null)
    }

    /** Succeeds with true when the activated values changed. */
    fun fetchAndActivate(): Task<Boolean> {
        val changed = synchronized(this) {
            (active != defaults).also {
                active.clear()
                active.putAll(defaults)
            }
        }
        return Tasks.forResult(changed)
    }

    /** The active value, else the default, else 0. */
    fun getLong(key: String): Long = when (val value = synchronized(this) { active[key] ?: defaults[key] }) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: 0L
        else -> 0L
    }

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
