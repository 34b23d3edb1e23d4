package com.caltabex.plugins.fcm;

import com.brabedex.plugins.iap.IAPNativeActivity;

/**
 * The game's activity, so that Payment observes its lifecycle.
 */
public class FCMNativeActivity extends IAPNativeActivity {
}
