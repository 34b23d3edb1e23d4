/*
 * Turns an incoming Firebase data message into a local notification request. onMessageReceived
 * passes the sender and payload map to sendNotification. That method first checks the static
 * foreground flag, which EnableForeground sets for every instance of the service. It then
 * optionally wakes the screen and copies the payload keys into Intent extras. Finally it calls
 * NotificationReceiver's onReceive directly on the current thread instead of sending a broadcast.
 */
package com.caltabex.plugins.fcm.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.caltabex.plugins.common.CaltabexAndroid;
import com.caltabex.plugins.common.receivers.NotificationReceiver;

import java.util.Map;
import java.util.Random;

public class StzFirebaseMessagingService extends ListenerService{
    private static final String TAG = "Brabedex";
    /**
     * Starts false, so messages that arrive while the app is in the foreground are dropped until
     * EnableForeground(true) is called.
     */
    private static boolean enableForegroundNoti = false;

    public static void EnableForeground(boolean enable) {
        Log.d(TAG, "StzFirebaseMessagingService::EnableForeground()->enable:" + enable);
        enableForegroundNoti = enable;
    }

    private void sendNotification(String from, Map<String, String> data) {
        Log.d(TAG, "StzFirebaseMessagingService::sendNotification()->" +
                   "enableForegroundNoti:" + enableForegroundNoti + ", " +
                   "sender:" + from + ", " +
                   "payloadData:" + data);

        Context context = getApplicationContext();

        // Only the combination of the flag being off and the app being in the foreground
        // suppresses the notification; in the background it is always built.
        if(!enableForegroundNoti && CaltabexAndroid.isAppOnForeground(context)) {
            Log.d(TAG, "StzFirebaseMessagingService::sendNotification()->Notificateion should be skipped. Because App is Foreground.");
        } else {

            // Wake up screen for a while
            // Only, we assume the 'wake_lock' key has 'true' value.
            String payloadWakeLock = data.get("wake_lock");
            Log.d(TAG, "StzFirebaseMessagingService::sendNotification()->payloadWakeLock:" + payloadWakeLock);
            // The comparison ignores case, so "TRUE" or "True" also wakes the screen; a missing
            // key or any other value skips it.
            if (payloadWakeLock != null && payloadWakeLock.toLowerCase().equals("true")) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                                                                        | PowerManager.SCREEN_DIM_WAKE_LOCK, "stz-wake");
                // The timeout lets the lock release itself after 3000 ms, so no explicit release
                // is needed.
                wakelock.acquire(3000);
            }

            String message;
            // "msg" takes priority over "message". If neither key is present, message stays null
            // and becomes an empty string in the extras.
            String message_alt = data.get("msg");
            if (message_alt != null) {
                message = message_alt;
            } else {
                message = data.get("message");
            }

            String app_param = data.get("app_param");
            String title = data.get("title");
            String title_color = data.get("title_color");
            String msg_color = data.get("text_color");
            String noti_id_str = data.get("noti_id");
            int noti_id = 0;
            // nextInt(100000) yields 0 to 99999, so a generated id falls between 100 and 100099.
            if (noti_id_str == null) {
                // No id in the payload: pick a random one
                noti_id = new Random().nextInt(100000) + 100;
            }
            String counter_str = data.get("counter");
            String noti_type_str = data.get("noti_type");
            String bg_image_name = data.get("bg_image_name");
            String titleSize_str = data.get("title_size");
            String textSize_str = data.get("text_size");
            String image_url = data.get("image_url");
            String deeplink = data.get("deep_link");

            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.putExtra("app_param", (app_param != null) ? app_param : "");
            intent.putExtra("message", (message != null) ? message : "");
            intent.putExtra("title", (title != null) ? title : "");
            intent.putExtra("title_color", (title_color != null) ? title_color : "");
            intent.putExtra("msg_color", (msg_color != null) ? msg_color : "");
            // Numeric keys go through Integer.parseInt. A value such as "abc" throws
            // NumberFormatException, which onMessageReceived catches, and no notification is
            // shown.
            intent.putExtra("id", (noti_id_str != null) ? Integer.parseInt(noti_id_str): noti_id);
            intent.putExtra("counter", (counter_str != null) ? Integer.parseInt(counter_str) : 0);
            intent.putExtra("notiType", (noti_type_str != null) ? Integer.parseInt(noti_type_str) : 0);
            intent.putExtra("bg_image_name", (bg_image_name != null) ? bg_image_name : "");
            intent.putExtra("titleSize", (titleSize_str != null) ? Integer.parseInt(titleSize_str) : 0);
            intent.putExtra("msgSize", (textSize_str != null) ? Integer.parseInt(textSize_str) : 0);
            intent.putExtra("image_url", (image_url != null) ? image_url : "");
            intent.putExtra("deeplink", (deeplink != null) ? deeplink : "");

            // createInstance runs before the static instance field is read, so that instance is
            // set before onReceive is called on it.
            NotificationReceiver.createInstance();
            NotificationReceiver.instance.onReceive(context, intent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "[StzFirebaseMessagingService] onMessageReceived(1) ");
        // Every exception from building the notification is only logged, so a malformed payload
        // never propagates out of the listener.
        try {
            sendNotification(remoteMessage.getFrom(), remoteMessage.getData());
        } catch (Exception e) {
            Log.d(TAG, "[StzFirebaseMessagingService] Exception " + e.getMessage());
        }
    }
}
