// Stand-in for the mod launcher, which no registry serves. It logs the call and changes nothing.
package com.platinmods;

import android.app.Activity;
import android.util.Log;

public class PMLauncher {
    public static void init(Activity activity) {
        Log.d("PMLauncher", "init " + activity.getClass().getName());
    }
}
