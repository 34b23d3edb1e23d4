/*
 * Plays system haptic feedback on the root View that HapticHost tracks, from static methods
 * callable by Unity. initialize registers HapticHost with the current Unity Activity; perform
 * returns false until a root View can be resolved. perform keeps the requested constant only if it
 * is in a fixed allow-list, otherwise substitutes NO_HAPTICS, and asks the View to play it while
 * ignoring view and global haptic settings.
 */
package com.brabedex.plugins.haptic

import android.util.Log
import android.view.HapticFeedbackConstants
import com.unity3d.player.UnityPlayer

class HapticPlugin {
    companion object {
        private const val TAG = "HapticPlugin"

        /**
         * 현재 Activity에서 rootView 획득을 보장할 수 있게 ensureRegistered 수행
         * - 초기화 실패/미준비 시 false
         * - 성공 시 true
         */
        @JvmStatic
        fun initialize(): Boolean {
            val act = UnityPlayer.currentActivity ?: run {
                Log.w(TAG, "no Unity activity yet"); return false
            }
            HapticHost.ensureRegistered(act)
            // Registration alone is not success: true only once a root View is available, which
            // needs the Activity's window.
            return HapticHost.getRootView() != null
        }

        @JvmStatic
        fun perform(feedbackConstant: Int): Boolean {
            val root = HapticHost.getRootView() ?: return false

            // 지원 목록에 없는 값은 NO_HAPTICS(-1)로 대체
            val effective = when (feedbackConstant) {
                // Example: 999 matches none of these and becomes NO_HAPTICS.
                HapticFeedbackConstants.NO_HAPTICS, HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.CONTEXT_CLICK,
                HapticFeedbackConstants.KEYBOARD_RELEASE, HapticFeedbackConstants.VIRTUAL_KEY_RELEASE,
                HapticFeedbackConstants.TEXT_HANDLE_MOVE, HapticFeedbackConstants.GESTURE_START,
                HapticFeedbackConstants.GESTURE_END, HapticFeedbackConstants.CONFIRM,
                HapticFeedbackConstants.REJECT, HapticFeedbackConstants.TOGGLE_ON,
                HapticFeedbackConstants.TOGGLE_OFF, HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE,
                HapticFeedbackConstants.GESTURE_THRESHOLD_DEACTIVATE, HapticFeedbackConstants.DRAG_START,
                HapticFeedbackConstants.SEGMENT_TICK, HapticFeedbackConstants.SEGMENT_FREQUENT_TICK -> feedbackConstant
                else -> HapticFeedbackConstants.NO_HAPTICS
            }

            // Any throwable is logged and reported as false, so no exception escapes to the
            // caller.
            return try {
                @Suppress("DEPRECATION")
                root.performHapticFeedback(effective,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
            } catch (t: Throwable) {
                Log.e(TAG, "perform(feedbackConstant) failed", t); false
            }
        }
    }
}
