/*
 * Starts the app as a launcher tap would under Robolectric and drives it forward. host prepares
 * the device, launch sends the launch intent and runs the looper until the splash finishes, start
 * builds whichever activity an intent names, and runMainLooper advances the main looper in small
 * steps while background threads get real time. The start test chains these. On the web screen it
 * also waits for a URL and finishes the page load itself, then draws the decor view into a PNG.
 * Other tests reuse these static helpers.
 */
package com.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does from the launcher, with Robolectric as the device, prints the
 * screen that it reaches and saves a PNG of it under target/. Run it with
 * mvn -q test -Dtest=Launcher [-Dfirebase.remoteconfig.url=file:...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // If the splash started nothing, getNextStartedActivity gives null and start fails on it.
        Activity screen = start(shadowOf(launch()).getNextStartedActivity());
        String shown = screen.getClass().getSimpleName();
        if (screen instanceof WebViewActivity) {
            WebView webView = screen.findViewById(R.id.webView);
            // Polls for up to ten seconds until the WebView shadow records a loaded URL. If none
            // comes, url stays null.
            runMainLooper(10_000, () -> shadowOf(webView).getLastLoadedUrl() != null);
            String url = shadowOf(webView).getLastLoadedUrl();
            // Robolectric's WebView has no engine: here the host finishes loading the page.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            shown += " " + url;
        }
        // One more second of looper time runs what the screen posted with a delay before the
        // picture is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Showing " + shown);
        View decor = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must be laid out by now.
        // The NATIVE graphics mode on the class lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist. The file is named after the screen, for example
        // target/MainActivity.png.
        try (OutputStream out = new FileOutputStream("target/" + screen.getClass().getSimpleName() + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device: an Android id, no Google Play services, and the app's providers started. */
    public static Application host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A random 64-bit value in hex gives each run a fresh Android id. Tests that need a fixed
        // one overwrite it afterwards.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // bindService for the advertising id action then fails, as on a device without Google Play
        // services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider declared in the manifest is created from its class name and registered
            // under its authority.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        return app;
    }

    /** Sends the launcher intent and runs the main looper until the splash has finished. */
    public static Activity launch() throws Exception {
        Application app = host();
        // getLaunchIntentForPackage gives the manifest's MAIN/LAUNCHER activity, the intent a home
        // screen sends.
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Returns after five seconds of looper time even if the splash has not finished, so
        // callers check what it started.
        runMainLooper(5_000, splash::isFinishing);
        return splash;
    }

    public static Activity start(Intent intent) throws Exception {
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, with the intent as
        // getIntent.
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper as time passes, for the given milliseconds at the most, until done. */
    public static void runMainLooper(long millis, BooleanSupplier done) throws InterruptedException {
        // Each 10 ms step sleeps in real time so that background work such as a fetch can
        // progress. It then moves the looper clock by 10 ms and runs what came due. A budget of
        // 5_000 is thus 500 steps, and a supplier that is already true returns at once.
        long end = SystemClock.uptimeMillis() + millis;
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
