package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ClickListener;

/**
 * Tags each click with its source, then passes it on to the enclosing video view.
 */
final class MBridgeVideoView$12$1 extends ClickListener {
   final MBridgeVideoView$12 this$1;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      super();
      this.this$1 = outer;
   }

   @Override
   protected final void onViewClick(View view) {
      // Source 1 marks a click on a text view, 2 a click on any other view.
      if(view instanceof TextView) {
         this.this$1.this$0.clickTarget.setTriggerClickSource(1);
      } else {
         this.this$1.this$0.clickTarget.setTriggerClickSource(2);
      }

      // Runs after the source is set, for both branches.
      MBridgeVideoView.access$68100(this.this$1.this$0, "video_play_click");
   }
}
