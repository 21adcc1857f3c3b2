/*
 * Application setup that runs once per process before any activity. It sets a Remote Config
 * default for the app link key and starts an immediate fetch. It also reads the Play install
 * referrer once and stores it in PrefsStorage, and on Android O and later it registers a
 * notification channel. The fetch and the referrer read finish asynchronously, and nothing here
 * waits for them.
 */
package com.webapp

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class WebApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        initRemoteConfig()
        initInstallReferrer()
        initNotificationsChannel()
    }

    private fun initRemoteConfig() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val defaults = mapOf(
            FirebaseUtils.CONFIG_APP_URL to "https://tracker.example/click.php?key=YOUR_KEY&"
        )
        firebaseRemoteConfig.setDefaults(defaults)
        // fetch(0) sets a zero minimum interval, so cached values are never reused, and activate
        // runs on completion whether or not the fetch succeeded.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener {
            FirebaseRemoteConfig.getInstance().activate()
        }
    }

    private fun initInstallReferrer() {
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // Only an OK response stores the referrer, so any other code leaves an earlier
                    // stored value in place.
                    PrefsStorage(this@WebApplication).saveInstallReferrer(referrerClient.installReferrer.installReferrer)
                }
                // The connection closes after this single answer, whatever the response code.
                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    private fun initNotificationsChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel id is the package name, so notifications meant for this channel must use
            // that same id.
            val channel = NotificationChannel(packageName, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
