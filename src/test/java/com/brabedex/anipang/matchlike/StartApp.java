/*
 * Calls each game-facing plugin entry point once on a started activity and prints every return
 * value, so a run is read from the console rather than asserted.
 */
package com.brabedex.anipang.matchlike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brabedex.plugins.haptic.HapticPlugin;
import com.brabedex.plugins.haptic.VibrationPatternPlugin;
import com.brabedex.plugins.iap.PaymentAndroidV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric from its manifest, then plays the game's Unity scripts once.
 * The plain test run leaves it out: README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getApplication().getClass().getSimpleName() + ", then " + activity.getClass().getSimpleName());

        System.out.println("PaymentAndroidV2.createInstance -> " + PaymentAndroidV2.createInstance(activity));
        PaymentAndroidV2.instance.initialize();
        // Idling the main looper runs any work that initialize posted there before the next calls
        // are made.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HapticPlugin.initialize -> " + HapticPlugin.initialize());
        System.out.println("HapticPlugin.perform(1) -> " + HapticPlugin.perform(1));
        System.out.println("VibrationPatternPlugin.initialize -> " + VibrationPatternPlugin.initialize());
        // Durations and amplitudes are paired by index, so both arrays have the same length;
        // HapticPluginTest shows that unequal lengths are rejected.
        System.out.println("VibrationPatternPlugin.performWave([100, 50, 200], [255, 0, 128]) -> "
                + VibrationPatternPlugin.performWave(new int[] {100, 50, 200}, new int[] {255, 0, 128}));

        // Messages sent to the game's scripts appear in the log under the tag Unity, so printing
        // them shows the reply that each plugin call produced.
        for (ShadowLog.LogItem reply : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + reply.msg);
        }
    }
}
