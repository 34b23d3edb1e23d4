// Stand-in for SafeDK, the ad-SDK monitor, which no registry serves. It logs the hook and
// monitors nothing.
package com.safedk.android.internal;

import android.app.Application;

import com.safedk.android.utils.Logger;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Logger.d("SafeDK: appClassOnCreateBefore " + application.getClass().getName());
    }
}
