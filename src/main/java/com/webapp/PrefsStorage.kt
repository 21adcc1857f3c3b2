/*
 * Wraps one private SharedPreferences file holding three strings: the last link, the most recent
 * remote link and the install referrer. Each save writes with apply, and each getter maps a
 * missing or blank value to null, so callers see either a usable string or null.
 */
package com.webapp

import android.content.Context
import android.content.SharedPreferences

class PrefsStorage(context: Context) {

    /**
     * Using applicationContext keeps this wrapper from holding on to an Activity passed in as the
     * context.
     */
    private val sharedPreferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun saveLastLink(url: String) {
        val editor = sharedPreferences.edit()
        editor.putString(LAST_LINK_KEY, url)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the save sees the new value.
        editor.apply()
    }

    /**
     * The empty default makes an absent key and a stored blank value alike, so both "" and "  "
     * return null.
     */
    fun getLastLink(): String? = sharedPreferences.getString(LAST_LINK_KEY, "")?.let {
        return if (it.isBlank()) null else it
    }

    fun saveMostRecentRemoteLink(link: String) {
        val editor = sharedPreferences.edit()
        editor.putString(MOST_RECENT_REMOTE_LINK, link)
        editor.apply()
    }

    fun getMostRecentRemoteLink(): String? = sharedPreferences.getString(MOST_RECENT_REMOTE_LINK, "")?.let {
        return if (it.isBlank()) null else it
    }

    fun saveInstallReferrer(referrer: String) {
        val editor = sharedPreferences.edit()
        editor.putString(INSTALL_REFERRER, referrer)
        editor.apply()
    }

    fun getInstallReferrer(): String? = sharedPreferences.getString(INSTALL_REFERRER, "")?.let {
        return if (it.isBlank()) null else it
    }

    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val LAST_LINK_KEY = "last_link"
        private const val MOST_RECENT_REMOTE_LINK = "recent_remote_link"
        private const val INSTALL_REFERRER = "install_referrer"
    }
}
