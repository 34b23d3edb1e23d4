/*
 * Checks under Robolectric that the manifest's application class is StzApplication. It also checks
 * that setting up MainActivity makes it Unity's current activity, leaves its lifecycle reporting
 * CREATED and attaches exactly one lifecycle observer.
 */
package com.brabedex.anipang.matchlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsTheApplicationThenTheGameActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof StzApplication);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(Lifecycle.State.CREATED, activity.getLifecycle().getCurrentState());
        // The cast relies on the activity's lifecycle being a LifecycleRegistry, which can report
        // how many observers are attached.
        assertEquals(1, ((androidx.lifecycle.LifecycleRegistry) activity.getLifecycle()).getObserverCount());
    }
}
