/*
 * Sends an install referrer broadcast through the app and runs the main looper so the registered
 * receiver handles it. It then checks that the referrer string ends up in the AppsFlyer SDK's
 * shared preferences.
 */
package com.brabedex.anipang.matchlike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    @Test
    public void installReferrerBroadcastIsRecordedByAppsFlyer() {
        Context app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test");

        app.sendBroadcast(broadcast);
        // Broadcasts are delivered on the main looper, so idling it makes delivery happen before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=test",
                app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
