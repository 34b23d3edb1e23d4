/*
 * Unity player activity that acts as its own lifecycle owner so the billing singleton can observe
 * it. onCreate registers the shared Payment instance as an observer and then emits ON_CREATE.
 * onDestroy emits ON_DESTROY before the parent teardown, which calls Payment.destroy and ends the
 * billing connection while the activity still exists.
 */
package com.brabedex.plugins.iap;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.unity3d.player.UnityPlayerActivity;

public class IAPNativeActivity extends UnityPlayerActivity implements LifecycleOwner {
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(Payment.getInstance(this));
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onDestroy() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
