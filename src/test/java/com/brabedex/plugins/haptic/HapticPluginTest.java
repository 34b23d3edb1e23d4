/*
 * Tests the two haptic plugins against a started MainActivity. For HapticPlugin, a shadowed
 * vibrator manager records which feedback constants arrive from the activity's view. For
 * VibrationPatternPlugin, the waveform is read back from the shadow of the device vibrator.
 */
package com.brabedex.plugins.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemVibratorManager;
import android.os.Vibrator;

import com.brabedex.anipang.matchlike.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HapticPluginTest.ShadowHapticVibratorManager.class)
public class HapticPluginTest {
    /** Records the haptic constants that reach the device's vibrator manager. */
    @Implements(value = SystemVibratorManager.class, isInAndroidSdk = false)
    public static class ShadowHapticVibratorManager {
        /**
         * Static, so it collects records across every view and test; the feedback test clears it
         * before performing.
         */
        static final List<Integer> performed = new ArrayList<>();

        @Implementation
        protected void performHapticFeedback(int constant, boolean always, String reason, boolean fromIme) {
            performed.add(constant);
        }
    }

    @Test
    public void hapticFeedbackReachesTheGameActivityRootView() {
        // Clearing the current activity shows that initialize fails without one and succeeds once
        // an activity has been set up.
        UnityPlayer.currentActivity = null;
        assertFalse(HapticPlugin.initialize());

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(HapticPlugin.initialize());

        // Cleared after setup so that only the two perform calls below are counted.
        ShadowHapticVibratorManager.performed.clear();
        assertTrue(HapticPlugin.perform(1));
        // 2 is outside the supported list, so it goes as NO_HAPTICS, which a view never performs.
        assertFalse(HapticPlugin.perform(2));
        // Only constant 1 reached the vibrator manager, so the refused call left no record.
        assertEquals(List.of(1), ShadowHapticVibratorManager.performed);
    }

    @Test
    public void waveformPlaysOnceOnTheDeviceVibrator() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(VibrationPatternPlugin.initialize());

        assertTrue(VibrationPatternPlugin.performWave(new int[] {100, 50, 200}, new int[] {255, 0, 128}));
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        assertArrayEquals(new long[] {100, 50, 200}, shadowOf(vibrator).getPattern());
        // A repeat index of -1 means the pattern plays once rather than looping.
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        // Empty arrays and arrays of unequal length are both refused.
        assertFalse(VibrationPatternPlugin.performWave(new int[0], new int[0]));
        assertFalse(VibrationPatternPlugin.performWave(new int[] {100, 50}, new int[] {255}));
    }
}
