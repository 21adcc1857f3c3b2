/*
 * Checks how the web screen builds its URL, falls back and shows its error panel. Each test starts
 * from Launcher.host. open publishes Remote Config parameters and waits for fetchAndActivate to
 * complete, so the activity reads the active values. It then builds WebViewActivity with the given
 * intent and waits for the first loadUrl. The assertions read the loaded URL through the WebView
 * shadow, and read the links the activity saved through PrefsStorage. The URL property is cleared
 * after each test.
 */
package com.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private Application app;

    @Before
    public void startHost() throws Exception {
        app = Launcher.host();
    }

    @After
    public void unpublish() {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
    }

    /** Activates the published parameters, opens the web screen and waits for its first load. */
    private Activity open(String parameters, Intent intent) throws Exception {
        LaunchTest.publish(parameters);
        Task<Boolean> activation = FirebaseRemoteConfig.getInstance().fetchAndActivate();
        // Sleeping in real time lets the background fetch run. The loop stops once the task
        // completes, whether it succeeded or failed.
        Launcher.runMainLooper(5_000, activation::isComplete);
        Activity activity = Launcher.start(intent);
        // Waits up to ten seconds for the first load. If none comes, the caller gets a null URL.
        Launcher.runMainLooper(10_000, () -> loadedUrl(activity) != null);
        return activity;
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void urlCarriesDeviceAppLinkDataAndReferrer() throws Exception {
        // Replaces the random id from host, so device_id can be checked exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        new PrefsStorage(app).saveInstallReferrer("utm_source=store");
        Bundle arguments = new Bundle();
        arguments.putString("campaign", "spring");
        Bundle appLinkData = new Bundle();
        appLinkData.putString("target_url", "https://app.example/promo/spring");
        appLinkData.putString("utm_source", "bundle");
        appLinkData.putBundle("arguments", arguments);
        // al_applink_data carries a target_url, a utm_source and a nested arguments bundle. Only
        // some of these reach the query, as the assertions below show.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("al_applink_data", appLinkData);

        Uri url = Uri.parse(loadedUrl(open("app_link=https://site.example/go?", intent)));

        assertEquals("site.example", url.getHost());
        assertEquals("device-1", url.getQueryParameter("device_id"));
        assertEquals("spring", url.getQueryParameter("campaign"));
        // promo appears only in target_url's path, so utm_source is taken from there and not from
        // the bundle's own value, which is "bundle".
        assertEquals("promo", url.getQueryParameter("utm_source"));
        assertEquals("utm_source=store", url.getQueryParameter("referrer"));
        // The link that was saved is the app_link value as published, not the URL that was built
        // from it.
        assertEquals("https://site.example/go?", new PrefsStorage(app).getMostRecentRemoteLink());
    }

    @Test
    public void blankRemoteLinkLoadsFallback() throws Exception {
        // An empty app_link loads the built-in landing URL. The & after the key shows that query
        // parameters are appended to it.
        String url = loadedUrl(open("app_link=", new Intent(app, WebViewActivity.class)));
        assertTrue(url, url.startsWith("https://landing.example/click.php?key=YOUR_CLICK_KEY&"));
    }

    @Test
    public void loadErrorShowsPanelUntilRetriedPageFinishes() throws Exception {
        // The published file is empty, so app_link is absent and the fallback page loads.
        Activity activity = open("", new Intent(app, WebViewActivity.class));
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View panel = activity.findViewById(R.id.clNoConnection);

        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://a.example/");
        // A timeout alone leaves the panel hidden.
        assertEquals(View.GONE, panel.getVisibility());
        // The proxy answers false to every call, so isForMainFrame is false and the error belongs
        // to a subresource. It must not show the panel either.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (request, method, arguments) -> false);
        client.onReceivedError(webView, image, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        });
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://a.example/");
        client.onPageFinished(webView, "https://a.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only after a host lookup error, that page's onPageFinished and a second of looper time
        // must the panel be visible.
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.findViewById(R.id.btnRetry).performClick();
        client.onPageFinished(webView, "https://b.example/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
        // After retry, a page that finishes with no error hides the panel. Its URL is what
        // getLastLink gives back.
        assertEquals("https://b.example/", new PrefsStorage(app).getLastLink());
    }
}
