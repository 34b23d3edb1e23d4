// Stand-in for the Mintegral ad SDK's video view, which no registry serves. Each view added to it
// is clicked through MBridgeVideoView$12$1; the click source and reported events are kept.
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView extends FrameLayout {
    public static class ClickTarget {
        public int triggerClickSource;

        public void setTriggerClickSource(int source) {
            triggerClickSource = source;
        }
    }

    final ClickTarget clickTarget = new ClickTarget();
    final List<String> reportedEvents = new ArrayList<>();
    private final View.OnClickListener clickListener = new MBridgeVideoView$12$1(new MBridgeVideoView$12(this));

    public MBridgeVideoView(Context context) {
        super(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setOnClickListener(clickListener);
    }

    static void access$68100(MBridgeVideoView view, String event) {
        Log.d("MBridgeVideoView", "report " + event);
        view.reportedEvents.add(event);
    }
}
