/*
 * Hosts a single WebView that loads a URL built at startup, and gives the user back, forward,
 * refresh and retry controls. On a fresh start, prepareAndLoadInitialUrl gets Facebook app-link
 * data, either at once or deferred. It takes the base URL from Firebase Remote Config, adds the
 * device id, the link arguments and a stored install referrer as query parameters, and loads the
 * result on the UI thread. The inner WebAppWebViewClient drives the progress indicator, the
 * no-connection panel and the control buttons from page lifecycle callbacks, and shares the
 * isInErrorState flag with the retry button.
 */
package com.webapp

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.facebook.applinks.AppLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.android.synthetic.main.activity_web_view.*
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashMap

class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "WebViewActivity"
        /**
         * Query key that receives the first path segment of the app link's target URI.
         */
        private const val FACEBOOK_SOURCE = "utm_source"

        /**
         * Only these WebView error codes switch the screen into its error state; in the newer
         * callback they must also come from the main frame.
         */
        private val SUPPORTED_ERROR_CODES =
            listOf(
                WebViewClient.ERROR_BAD_URL,
                WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_IO,
                WebViewClient.ERROR_UNSUPPORTED_SCHEME,
                WebViewClient.ERROR_HOST_LOOKUP)
    }

    /**
     * Set by handleError and cleared by the retry button; while it is true, onPageFinished leaves
     * the no-connection panel visible.
     */
    private var isInErrorState = false

    private lateinit var prefsStorage: PrefsStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        prefsStorage = PrefsStorage(applicationContext)

        setupWebView()
        // Only a fresh start builds and loads the URL; after recreation the WebView shows the
        // history restored in onRestoreInstanceState, so the link data is not fetched again.
        if (savedInstanceState == null) { prepareAndLoadInitialUrl() }
        setupClickListeners()
    }

    /**
     * Back moves through the WebView history first and closes the activity only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    private fun showProgress() = progress.showAnim()

    private fun hideProgress() = progress.hideAnim()

    /**
     * Runs after each finished page; back and forward become invisible, not gone, when there is no
     * history in that direction.
     */
    private fun updateControlButtonsVisibility() {
        imgRefresh.showAnim()
        if (webView.canGoBack()) imgBack.showAnim() else imgBack.invisibleAnim()
        if (webView.canGoForward()) imgForward.showAnim() else imgForward.invisibleAnim()
    }

    private fun setupClickListeners() {
        imgBack.setOnClickListener { if (webView.canGoBack()) webView.goBack() }
        imgForward.setOnClickListener { if (webView.canGoForward()) webView.goForward() }
        imgRefresh.setOnClickListener { webView.loadUrl("javascript:window.location.reload( true )") }
        // Retry disables itself until handleError enables it again on a later failure, and
        // onPageStarted also keeps it disabled while a load runs.
        btnRetry.setOnClickListener {
            isInErrorState = false
            errorProgress.show()
            webView.reload()
            it.isEnabled = false
        }
    }

    private fun prepareAndLoadInitialUrl() {
        showProgress()
        // The callback can arrive off the main thread when deferred link data is fetched, which is
        // why the load goes through runOnUiThread.
        fetchFacebookDeeplinkDataAndRun { data ->
            var urlToLoad = run {
                val facebookDeeplinkData = convertFacebookDeeplinkDataToMap(data)
                val url = prepareUrlToLoad()
                val deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                try {
                    val uriBuilder =
                        Uri.parse(url).buildUpon().appendQueryParameter("device_id", deviceID)
                    facebookDeeplinkData.forEach { (key, value) -> uriBuilder.appendQueryParameter(key, value.toString()) }
                    prefsStorage.getInstallReferrer()?.let { uriBuilder.appendQueryParameter("referrer", it) }

                    uriBuilder.build().toString()
                } catch (exc: Exception) { 
                    "https://landing.example/click.php?key=YOUR_CLICK_KEY&" 
                }
            }

            runOnUiThread { webView.loadUrl(urlToLoad) }
        }
    }

    private fun fetchFacebookDeeplinkDataAndRun(runBlock: (AppLinkData?) -> Unit) {
        // Link data is first read from the launching intent, and the deferred link is requested
        // only when that returns null; its handler may receive null data.
        AppLinkData.createFromActivity(this)?.also { facebookDeeplinkData -> runBlock(facebookDeeplinkData) }
            ?: kotlin.run { AppLinkData.fetchDeferredAppLinkData(this@WebViewActivity) { facebookDeeplinkData -> runBlock(facebookDeeplinkData) } }
    }

    fun convertFacebookDeeplinkDataToMap(deeplinkData: AppLinkData?): Map<String, Any> {
        return deeplinkData?.let { appLinkData ->
            val deeplinkDataMap = appLinkData.argumentBundle?.let { bundleToMap(it) }?.toMutableMap() ?: mutableMapOf()

            appLinkData.targetUri?.pathSegments?.let { segments ->
                segments.firstOrNull()?.let { value ->
                    deeplinkDataMap.put(FACEBOOK_SOURCE, value)
                }
            }

            return@let deeplinkDataMap
        } ?: emptyMap()
    }

    /**
     * A non-blank Remote Config value wins; a blank one falls back to the fixed URL. The stored
     * most recent link is replaced with the config value, or with an empty string when it is
     * blank.
     */
    fun prepareUrlToLoad(): String {
        val url: String? = FirebaseRemoteConfig.getInstance()
            .getString(FirebaseUtils.CONFIG_APP_URL)
            .takeIf { !it.isNullOrBlank() }

        prefsStorage.getMostRecentRemoteLink().also { prefsStorage.saveMostRecentRemoteLink(url ?: "") }
        return url ?: "https://landing.example/click.php?key=YOUR_CLICK_KEY&"
    }

    private fun setupWebView() {
        webView.webViewClient = WebAppWebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
    }

    /**
     * Logs the base64 SHA digest of each signing certificate and logs any failure instead of
     * throwing it.
     */
    private fun printHashKey() {
        try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(Base64.encode(md.digest(), Base64.DEFAULT))
                Log.i(TAG, "printHashKey() Hash Key: $hashKey")
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "printHashKey()", e)
        } catch (e: Exception) {
            Log.e(TAG, "printHashKey()", e)
        }
    }

    /**
     * Only String and Number values are kept, and other types are dropped. Because nested keys
     * share one map, a later key overwrites an earlier one with the same name.
     */
    private fun bundleToMap(bundle: Bundle): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in bundle.keySet()) {
            when (val item = bundle.get(key)) {
                is String -> map[key] = item
                is Number -> map[key] = item
                // Nested bundles are flattened into the same map
                is Bundle -> map.putAll(bundleToMap(item))
            }
        }
        return map
    }

    inner class WebAppWebViewClient : WebViewClient() {

        /**
         * Returning false makes the WebView load every link itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            showProgress()
            btnRetry.isEnabled = false

            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Sub-resource failures and codes outside SUPPORTED_ERROR_CODES are ignored, so the
            // no-connection panel only appears when the page itself fails with one of these.
            if (request?.isForMainFrame == true && error?.errorCode in SUPPORTED_ERROR_CODES) {
                handleError()
                super.onReceivedError(view, request, error)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if (errorCode in SUPPORTED_ERROR_CODES) {
                handleError()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        /**
         * Every finished load, including a failed one, hides the progress indicator, updates the
         * buttons and stores its URL as the last link.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            if (!isInErrorState) clNoConnection.hideAnim()
            hideProgress()
            updateControlButtonsVisibility()

            url?.let(prefsStorage::saveLastLink)

            super.onPageFinished(view, url)
        }

        /**
         * Ends the retry spinner, marks the error state, re-enables retry and shows the
         * no-connection panel.
         */
        private fun handleError() {
            errorProgress.hide()
            isInErrorState = true
            btnRetry.isEnabled = true
            clNoConnection.showAnim()
        }
    }
}
