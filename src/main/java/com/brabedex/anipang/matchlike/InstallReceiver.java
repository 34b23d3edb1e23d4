/*
 * Passes every install broadcast straight to the parent install receiver and adds no behaviour of
 * its own.
 */
package com.brabedex.anipang.matchlike;

import android.content.Context;
import android.content.Intent;

import com.caltabex.plugins.appsflyer.AppsflyerInstallReceiver;

public class InstallReceiver extends AppsflyerInstallReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
