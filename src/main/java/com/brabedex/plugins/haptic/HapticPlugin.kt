package com.brabedex.plugins.haptic

import android.util.Log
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
            // True only when a root view is reachable, since perform depends on it.
            return HapticHost.getRootView() != null
        }

        @JvmStatic
        fun perform(feedbackConstant: Int): Boolean {
            // False before initialize succeeds or once the Activity has been collected.
            val root = HapticHost.getRootView() ?: return false

            // 지원 목록에 없는 값은 NO_HAPTICS(-1)로 대체
            val effective = when (feedbackConstant) {
                -1, 0, 1, 3, 4, 6, 7, 8, 9, 12, 13, 16, 17, 21, 22, 23, 24, 25, 26, 27 -> feedbackConstant
                else -> -1
            }

            return try {
                // 3 = FLAG_IGNORE_VIEW_SETTING | FLAG_IGNORE_GLOBAL_SETTING
                root.performHapticFeedback(effective, 3)
            } catch (t: Throwable) {
                // Any throwable becomes false so it never reaches the Unity caller.
                Log.e(TAG, "perform(feedbackConstant) failed", t); false
            }
        }
    }
}
