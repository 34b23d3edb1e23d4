/*
 * Builds and posts a notification from a broadcast intent's extras: title and message text with
 * optional colour and size, a badge number, a picture fetched from a URL, and a tap action that
 * opens the app's launch activity. onReceive reads the extras and passes title and message through
 * styled to attach spans. It then fills one Notification.Builder step by step and posts it under
 * the intent's id. A static instance field holds one receiver, which the first createInstance call
 * creates.
 */
package com.caltabex.plugins.common.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.RemoteViews;

import com.brabedex.anipang.matchlike.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Posts the notification that the intent's extras describe.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    private static final String CHANNEL_ID = "push";

    public static NotificationReceiver instance = null;

    /**
     * Creates the shared receiver only when none exists, so repeated calls keep the first one.
     */
    public static void createInstance() {
        if (instance == null) {
            instance = new NotificationReceiver();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8.0 a notification needs a channel, and creating a channel with the same id
        // and values again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // A missing id falls back to 0. That value is both the notification id and the pending
        // intent's request code, so messages without an id replace one another.
        int id = intent.getIntExtra("id", 0);
        int titleSize = intent.getIntExtra("titleSize", 0);
        int msgSize = intent.getIntExtra("msgSize", 0);
        CharSequence title = styled(intent.getStringExtra("title"), intent.getStringExtra("title_color"), titleSize);
        CharSequence message = styled(intent.getStringExtra("message"), intent.getStringExtra("msg_color"), msgSize);
        builder.setSmallIcon(context.getApplicationInfo().icon)
               .setContentTitle(title)
               .setContentText(message)
               .setStyle(new Notification.BigTextStyle().bigText(message))
               .setAutoCancel(true);

        // The platform drops text sizes from its own template, so sized text goes in a view of ours.
        if (titleSize > 0 || msgSize > 0) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification);
            views.setTextViewText(R.id.title, title);
            views.setTextViewText(R.id.text, message);
            builder.setCustomContentView(views);
        }

        int counter = intent.getIntExtra("counter", 0);
        if (counter > 0) {
            builder.setNumber(counter);
        }

        String imageUrl = intent.getStringExtra("image_url");
        if (!TextUtils.isEmpty(imageUrl)) {
            // The picture is downloaded synchronously inside onReceive, and any failure is only
            // logged, so the notification still goes out with the big-text style.
            try (InputStream in = new URL(imageUrl).openStream()) {
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(BitmapFactory.decodeStream(in)).setSummaryText(message));
            } catch (Exception e) {
                Log.w(TAG, "image_url not loaded: " + e.getMessage());
            }
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtra("app_param", intent.getStringExtra("app_param"));
        String deeplink = intent.getStringExtra("deeplink");
        if (!TextUtils.isEmpty(deeplink)) {
            launch.setData(Uri.parse(deeplink));
        }
        // Using the notification id as the request code keeps each notification's tap intent
        // separate, and FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
        builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        manager.notify(id, builder.build());
    }

    /**
     * Colour (#RRGGBB) and size in sp apply to the whole text when given.
     */
    private static CharSequence styled(String text, String color, int sizeSp) {
        // Each span covers the whole text, from 0 to its length, and the true flag makes the size
        // count in sp rather than pixels.
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(color)) {
            span.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, text.length(), 0);
        }
        if (sizeSp > 0) {
            span.setSpan(new AbsoluteSizeSpan(sizeSp, true), 0, text.length(), 0);
        }
        return span;
    }
}
