// Stand-in for Firebase Remote Config, whose server can't be had here: the members that the app
// calls, doing the real work. A fetch reads the published parameters (key=value lines) from the
// URL that the system property firebase.remoteconfig.url names, a file: or a local http: one; no
// setting, or a source that can't be read, fails the fetch as a device offline would.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.net.URL
import java.util.Properties
import java.util.WeakHashMap
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import kotlin.concurrent.thread

class FirebaseRemoteConfig private constructor() {

    private var defaults: Map<String, Any> = emptyMap()
    @Volatile private var fetched: Properties? = null
    @Volatile private var active = Properties()

    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults = defaults
    }

    /**
     * The interval argument is ignored and every call reads the source again, unlike Firebase,
     * which returns cached values younger than that interval.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> = inBackground { fetched = download(); null }

    fun activate(): Task<Boolean> = inBackground { activateFetched() }

    fun fetchAndActivate(): Task<Boolean> = inBackground { fetched = download(); activateFetched() }

    fun getString(key: String): String = active.getProperty(key) ?: defaults[key]?.toString() ?: ""

    fun getBoolean(key: String): Boolean = getString(key).lowercase() in TRUE_VALUES

    @Synchronized
    private fun activateFetched(): Boolean {
        val values = fetched ?: return false
        fetched = null
        active = values
        return true
    }

    private fun download(): Properties {
        val url = System.getProperty(URL_PROPERTY) ?: throw IOException("$URL_PROPERTY is not set")
        return URL(url).openStream().use { stream -> Properties().apply { load(stream) } }
    }

    // Listeners of the returned task run later on the main thread, never inside the call.
    private fun <T> inBackground(work: () -> T): Task<T> =
        Tasks.call(Executor { command -> thread(isDaemon = true) { command.run() } }, Callable(work))

    companion object {
        const val URL_PROPERTY = "firebase.remoteconfig.url"
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        // One instance for each app, as Firebase keeps one for its default app.
        private val instances = WeakHashMap<Any, FirebaseRemoteConfig>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = synchronized(instances) {
            instances.getOrPut(ActivityThread.currentApplication()) { FirebaseRemoteConfig() }
        }
    }
}
