/*
 * Plays vibration waveforms through the device Vibrator from static methods callable by Unity.
 * initialize looks up the Vibrator once from the application context, via VibratorManager on
 * Android 12+ and the legacy service below that, and keeps it in shared companion state;
 * performWave returns false until that lookup succeeds. On Android 8+ the pairs play as a
 * waveform, older versions get one vibration of the summed length.
 */
package com.brabedex.plugins.haptic

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.unity3d.player.UnityPlayer

class VibrationPatternPlugin {
    companion object {
        private const val TAG = "VibrationPatternPlugin"
        private var vibrator: Vibrator? = null

        @JvmStatic
        fun initialize(): Boolean {
            val act = UnityPlayer.currentActivity ?: run {
                Log.w(TAG, "no Unity activity yet");
                return false
            }
            HapticHost.ensureRegistered(act)

            val app = act.applicationContext
            vibrator = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    app.getSystemService(VibratorManager::class.java)?.defaultVibrator
                } else {
                    app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
            } catch (t: Throwable) {
                Log.e(TAG, "initialize() failed", t);
                null
            }

            return vibrator != null
        }

        @JvmStatic
        fun performWave(timingsMs: IntArray, amplitudes: IntArray): Boolean {
            val v = vibrator ?: return false
            // Each timing needs exactly one amplitude, and an empty pattern is rejected rather
            // than played.
            if (timingsMs.isEmpty() || timingsMs.size != amplitudes.size) return false
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val pattern = LongArray(timingsMs.size).apply {
                        for (i in indices) this[i] = timingsMs[i].toLong()
                    }
                    // A repeat index of -1 plays the waveform once.
                    val effect = VibrationEffect.createWaveform(pattern, amplitudes, -1)
                    v.vibrate(effect)
                } else {
                    var duration = 0
                    // Example: timings 100, 50, 200 give one 350 ms vibration; amplitudes are
                    // unused here.
                    for (t in timingsMs) duration += t
                    @Suppress("DEPRECATION")
                    v.vibrate(duration.toLong())
                }
                true
            } catch (t: Throwable) {
                Log.e(TAG, "performWave() failed", t); false
            }
        }
    }
}
