/*
 * Checks which screen the launch path reaches and what the app's start sets up. publish writes
 * Remote Config parameters to a temporary properties file and points URL_PROPERTY at it;
 * Launcher.launch then runs the splash until it finishes, and nextScreen reads which activity it
 * started. should_show_url set to true must open WebViewActivity alone, while false, a failed
 * fetch or a fetch that never answers must open MainActivity. The last two tests check the
 * notification channel and the install referrer that PrefsStorage holds after the application
 * starts.
 */
package com.webapp;

import static com.google.firebase.remoteconfig.FirebaseRemoteConfig.URL_PROPERTY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.webapp.firedate.Main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Publishes Remote Config parameters where the stand-in's fetch reads them. */
    static void publish(String parameters) throws IOException {
        File file = File.createTempFile("remote-config", ".properties");
        file.deleteOnExit();
        Files.writeString(file.toPath(), parameters);
        // toURI gives a file: URL, which the fetch can read. The property is global to the JVM, so
        // unpublish clears it after every test and a test that publishes nothing gets a failing
        // fetch.
        System.setProperty(URL_PROPERTY, file.toURI().toString());
    }

    @After
    public void unpublish() {
        System.clearProperty(URL_PROPERTY);
    }

    private static String nextScreen(Activity splash) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees
        // only a later start. If nothing was started, getComponent is called on null and throws.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void shouldShowUrlOpensWebScreenOnly() throws Exception {
        publish("should_show_url=true");
        Activity splash = Launcher.launch();
        assertEquals(WebViewActivity.class.getName(), nextScreen(splash));
        // Five seconds of looper time reaches the point where an unanswered fetch gives up. No
        // second start shows that this fallback does not also fire after a fetch that did answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void shouldShowUrlFalseOpensMainScreen() throws Exception {
        publish("should_show_url=false");
        assertEquals(MainActivity.class.getName(), nextScreen(Launcher.launch()));
    }

    @Test
    public void failedFetchOpensMainScreen() throws Exception {
        // No parameters were published, so URL_PROPERTY is unset and the fetch fails at once.
        assertEquals(MainActivity.class.getName(), nextScreen(Launcher.launch()));
    }

    @Test
    public void noAnswerOpensMainScreenAfterFiveSecondsOnly() throws Exception {
        Activity splash;
        // Port 0 lets the system pick a free port. The socket never accepts, so the connection
        // waits in the backlog and the HTTP fetch never gets an answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(URL_PROPERTY, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
            long start = SystemClock.uptimeMillis();
            splash = Launcher.launch();
            assertEquals(MainActivity.class.getName(), nextScreen(splash));
            // Robolectric's SystemClock moves only as the looper is idled, so this asserts at
            // least five seconds of looper time before the fallback.
            assertTrue(SystemClock.uptimeMillis() - start >= 5_000);
        }
        // The fetch fails once the source is gone, after the fallback.
        Launcher.runMainLooper(1_000, () -> false);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startCreatesNotificationChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // The channel's id is the package name. With no such channel, getNotificationChannel gives
        // null and getName throws.
        CharSequence name = app.getSystemService(NotificationManager.class).getNotificationChannel(app.getPackageName()).getName();
        assertEquals(app.getString(R.string.channel_name), name.toString());
    }

    @Test
    public void startSavesInstallReferrerThatStoreGives() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the store's referrer service as the package manager shows it: an installed
        // package, a service with the bind action's intent filter, and a binder for bindService.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(store);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=store");
                return details;
            }
        });

        // Robolectric ran onCreate before the test body, when no store service existed. Calling it
        // again runs the start path with the service registered.
        app.onCreate();
        // Runs what is queued on the main looper, where Robolectric delivers the service
        // connection, before the saved referrer is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=store", new PrefsStorage(app).getInstallReferrer());
    }
}
