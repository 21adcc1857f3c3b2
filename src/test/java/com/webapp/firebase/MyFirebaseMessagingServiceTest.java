/*
 * Checks how the messaging service turns a data message into a notification. deliver packs
 * alternating keys and values into a Bundle, wraps it in a RemoteMessage, passes it to a service
 * that Robolectric created, and returns every notification the shadow NotificationManager holds. A
 * titled message shows one notification on the channel whose id is the package name. Its tap views
 * the link, or opens WebViewActivity when the link is empty. A message without a title shows
 * nothing.
 */
package com.webapp.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.webapp.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** Delivers a data message as the delivering side would and returns the notifications shown. */
    private static List<Notification> deliver(String... data) {
        Bundle bundle = new Bundle();
        // Arguments alternate key and value: ("title", "Hello") gives title=Hello. An odd count
        // throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void titledMessageShowsNotificationThatViewsLink() {
        List<Notification> shown = deliver("title", "Hello", "message", "News", "link", "https://news.example/1");

        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), notification.getChannelId());
        // getSavedIntent gives the intent the PendingIntent was created with.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://news.example/1", tap.getDataString());
    }

    @Test
    public void messageWithoutLinkOpensWebScreen() {
        Notification notification = deliver("title", "Hello", "link", "").get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void messageWithoutTitleShowsNothing() {
        assertTrue(deliver("message", "News").isEmpty());
    }
}
