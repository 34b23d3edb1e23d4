/*
 * Starts the main screen by initializing an external launcher, then forcing the AsyncTask class to
 * load, before the parent activity's own onCreate runs.
 */
package com.brabedex.anipang.matchlike;

import android.os.Bundle;

import com.platinmods.PMLauncher;
import com.caltabex.plugins.fcm.FCMNativeActivity;

public class MainActivity extends FCMNativeActivity {
	
	@Override
	protected void onCreate(Bundle bundle) {		
		PMLauncher.init(this);

		try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

		super.onCreate(bundle);
	}
}
