/*
 * Checks that clicks on child views of the video view are tagged by source, 1 for a TextView and 2
 * for a plain View. It also checks that each click adds one video_play_click event to the view's
 * report list.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewClickTest {
    @Test
    public void clickIsTaggedWithItsSourceAndReported() {
        MBridgeVideoView videoView = new MBridgeVideoView(RuntimeEnvironment.getApplication());
        TextView text = new TextView(videoView.getContext());
        View other = new View(videoView.getContext());
        videoView.addView(text);
        videoView.addView(other);

        text.performClick();
        assertEquals(1, videoView.clickTarget.triggerClickSource);
        other.performClick();
        assertEquals(2, videoView.clickTarget.triggerClickSource);
        // Two clicks give two reports with the same event name, whatever their source.
        assertEquals(List.of("video_play_click", "video_play_click"), videoView.reportedEvents);
    }
}
