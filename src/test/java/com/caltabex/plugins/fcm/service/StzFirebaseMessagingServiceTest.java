/*
 * Tests how the messaging service turns a data message into a notification. receive packs string
 * pairs into a RemoteMessage bundle and hands it to a freshly set-up service. putAppInBackground
 * lists the app's process at cached importance, so the app no longer counts as in the foreground.
 * setUp turns the foreground option off before each test, so enableForeground's setting does not
 * leak into the others. Posted notifications are read back through the shadow notification
 * manager.
 */
package com.caltabex.plugins.fcm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.brabedex.anipang.matchlike.MainActivity;
import com.brabedex.anipang.matchlike.R;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StzFirebaseMessagingServiceTest {
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        StzFirebaseMessagingService.EnableForeground(false);
    }

    private void putAppInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /**
     * Arguments alternate key, value, key, value, and from is set on every message.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(StzFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * noti_id and counter travel as strings in the data payload, and the test expects them as
     * notification id 7 and number 3.
     */
    private static final String[] MESSAGE = {"title", "Hello", "message", "Come back", "noti_id", "7", "counter", "3"};

    @Test
    public void dataMessageIsShownOnlyInTheBackground() {
        // Without putAppInBackground the app counts as in the foreground, so no notification is
        // posted.
        receive(MESSAGE);
        assertEquals(0, shadowOf(notifications).size());

        putAppInBackground();
        receive(MESSAGE);
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);
        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification's channel has to exist in the manager, as Android 8.0 and later
        // require.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void enableForegroundShowsMessagesWhileInTheForeground() {
        StzFirebaseMessagingService.EnableForeground(true);
        receive(MESSAGE);
        assertNotNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void payloadRules() {
        putAppInBackground();
        // When both msg and message are present, msg supplies the text.
        receive("title", "t", "msg", "short", "message", "long");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("short", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        int id = shadowOf(notifications).getActiveNotifications()[0].getId();
        // Without noti_id, the id falls between 100 and 100099.
        assertTrue(id >= 100 && id < 100100);

        // A counter that is not a number drops the whole message, so only one notification is
        // still showing.
        receive("title", "t", "message", "m", "noti_id", "8", "counter", "many");
        assertEquals(1, shadowOf(notifications).size());

        receive("title", "t", "message", "m", "noti_id", "9", "wake_lock", "TRUE");
        // The value TRUE makes the service take a wake lock tagged stz-wake. It is held when the
        // notification is posted and released after a few seconds of main-looper time.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("stz-wake", shadowOf(wakeLock).getTag());
        assertTrue(wakeLock.isHeld());
        assertNotNull(shadowOf(notifications).getNotification(9));
        // Advancing the main looper four seconds is enough for the delayed release to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(wakeLock.isHeld());
    }

    /**
     * Reads the size from the first size span on a view's text; the test expects the sp values
     * given in the payload.
     */
    private static int textSize(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0].getSize();
    }

    @Test
    public void stylePictureAndTapEndUpOnTheNotification() throws Exception {
        // A tiny PNG written to a temp file gives image_url a file URI, so the picture loads
        // without a network.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        putAppInBackground();
        // Colours are #RRGGBB strings and sizes are numbers in text; deep_link becomes the tap
        // intent's data, and app_param becomes an extra.
        receive("title", "Hello", "message", "Come back", "noti_id", "5",
                "title_color", "#FF0000", "text_color", "#00FF00", "title_size", "20", "text_size", "14",
                "image_url", picture.toURI().toString(), "app_param", "gift", "deep_link", "game://event");

        Notification notification = shadowOf(notifications).getNotification(5);
        Spanned title = (Spanned) notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        // The colour spans stay on the title and text extras as full-alpha ARGB values.
        assertEquals(0xFFFF0000, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        Spanned text = (Spanned) notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals(0xFF00FF00, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // The platform drops text sizes from its own template; the sizes show in the custom view.
        View view = notification.contentView.apply(app, null);
        assertEquals(20, textSize(view.findViewById(R.id.title)));
        assertEquals(14, textSize(view.findViewById(R.id.text)));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());

        // The saved intent behind the content pending intent shows that a tap opens MainActivity
        // with the payload's app_param and deep link.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gift", tap.getStringExtra("app_param"));
        assertEquals("game://event", tap.getDataString());
        // Auto-cancel dismisses the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
