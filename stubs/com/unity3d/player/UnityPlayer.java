// Stand-in for the Unity engine's player class, which no registry serves. It keeps the activity
// the game runs in and writes each message for the game's scripts to logcat under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
