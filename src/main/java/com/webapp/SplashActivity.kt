/*
 * Launch screen that picks the next screen from Remote Config. It fetches and activates values,
 * then opens the web view screen when the should-show flag is true and the main screen otherwise.
 * A five-second handler fallback opens the main screen if the fetch has not answered, and the
 * fetch listener cancels that fallback. Whichever route runs first finishes this activity.
 */
package com.webapp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.webapp.firedate.Main.MainActivity

class SplashActivity: AppCompatActivity(R.layout.activity_splash) {

    private val handler = Handler()
    private val handlerRunnable = object : Runnable {
        override fun run() {
            startMainActivity() // Call startMainActivity() after a 5-second delay
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            fetchConfigAndRedirect()
        } catch (e: Exception) {
            // If setting up the fetch throws, the config check is skipped and the main screen
            // opens at once.
            startMainActivity()
        }
    }

    private fun fetchConfigAndRedirect() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener {
            // An answer after the 5-second fallback has already started the main screen opens no other.
            if (isFinishing) return@addOnCompleteListener
            // Cancelling the fallback keeps the main screen from opening a second time over the
            // screen chosen here.
            handler.removeCallbacks(handlerRunnable)
            if(FirebaseRemoteConfig.getInstance().getBoolean(FirebaseUtils.CONFIG_SHOULD_SHOW_URL)) {
                startWebViewActivity()
            } else {
                startMainActivity()
            }
        }
        handler.postDelayed(handlerRunnable, 5000)
    }

    override fun onDestroy() {
        // Removing the callback keeps the fallback from launching the main screen after this
        // activity is gone.
        handler.removeCallbacks(handlerRunnable)
        super.onDestroy()
    }

    private fun startWebViewActivity() {
        Intent(this, WebViewActivity::class.java).also {
            startActivity(it)
            // Finishing takes the splash off the back stack, so Back does not return to it.
            finish()
        }
    }


    private fun startMainActivity() {
        Intent(this, MainActivity::class.java).also {
            startActivity(it)
            finish()
        }
    }

}
