package com.caltabex.plugins.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.SingleInstallBroadcastReceiver;

/**
 * Hands the install referrer broadcast on to the AppsFlyer SDK, which records the referrer.
 */
public class AppsflyerInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new SingleInstallBroadcastReceiver().onReceive(context, intent);
    }
}
