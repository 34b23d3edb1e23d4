/*
 * Reports whether the app's own process is running at foreground importance, by scanning the
 * activity manager's list of running processes for one whose name matches the package name.
 */
package com.caltabex.plugins.common;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class CaltabexAndroid {
    /**
     * True when this app's own process is in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The activity manager can return null instead of a list, and that case counts as
        // background.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
