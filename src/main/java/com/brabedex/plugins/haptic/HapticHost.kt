package com.brabedex.plugins.haptic

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import java.lang.ref.WeakReference

/**
 * Android 앱 수명주기 콜백을 통해 현재 Activity와 루트 View 참조를 유지/갱신하는 전담.
 *
 * - 한 번만 등록
 * - Activity 변동 시 참조 갱신
 * - View가 필요할 때 현재 Activity에서 안전하게 논리적 루트 View 획득
 */
object HapticHost {
    @Volatile private var registered = false
    @Volatile private var actRef: WeakReference<Activity?> = WeakReference(null)
    @Volatile private var rootRef: WeakReference<View?> = WeakReference(null)

    @Synchronized
    fun ensureRegistered(seedActivity: Activity?) {
        // Checked again under the lock so the callbacks are added only once. A null seed or
        // missing application returns before registered is set, so a later call can retry.
        if (registered) return
        val app = seedActivity?.application ?: return

        // 초기 스냅샷
        updateRefs(seedActivity)

        // 앱 수명주기 콜백 등록
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { updateRefs(a) }
            override fun onActivityStarted(a: Activity) { updateRefs(a) }
            override fun onActivityResumed(a: Activity) { updateRefs(a) }
            // Pause, stop and destroy leave the refs in place. The weak references still let a
            // finished Activity be collected.
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })

        registered = true
    }

    fun getActivity(): Activity? = actRef.get()

    fun getRootView(): View? {
        // 캐시된 루트가 있으면 즉시 반환
        rootRef.get()?.let { return it }

        // 없으면 현재 Activity에서 획득 시도
        val act = actRef.get() ?: return null
        val rv = act.window?.decorView?.rootView ?: return null
        // Cached weakly so later calls skip the window lookup without pinning the view.
        rootRef = WeakReference(rv)
        return rv
    }

    private fun updateRefs(activity: Activity) {
        actRef = WeakReference(activity)
        val root = activity.window?.decorView?.rootView
        // A null root keeps the previously cached view.
        if (root != null) rootRef = WeakReference(root)
    }
}
