/*
 * Application entry point that installs MultiDex while the base context is attached, and routes
 * onCreate through an SDK hook before the framework's own onCreate runs. The static method and the
 * private super$onCreate let the hook call happen first while still reaching Application.onCreate
 * at the end.
 */
package com.brabedex.anipang.matchlike;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class StzApplication extends Application

{
    /**
     * Static trampoline that only calls the private super$onCreate, so the framework onCreate runs
     * after the hook in onCreate.
     */
    public static void safedk_StzApplication_onCreate_5c5ed05242a64c52e15bca9803f30780(StzApplication application) {
        application.super$onCreate();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        try
        {
            super.attachBaseContext(base);
        }
        // failures are ignored; MultiDex is installed regardless
        catch (Exception e)
        {
        }
        finally
        {
            // Sits in finally so MultiDex is installed even when attaching the base context
            // throws, which the empty catch above swallows.
            MultiDex.install(this);
        }

    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/brabedex/anipang/matchlike/StzApplication;->onCreate()V");
        // Runs before the framework onCreate, so the SDK's setup comes ahead of the rest of
        // application startup.
        DexBridge.appClassOnCreateBefore(this);
        safedk_StzApplication_onCreate_5c5ed05242a64c52e15bca9803f30780(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }
}
