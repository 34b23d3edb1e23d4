// Stand-in for the Mintegral ad SDK's holder of the video view's click listener, which no
// registry serves.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    final MBridgeVideoView this$0;

    MBridgeVideoView$12(MBridgeVideoView view) {
        this.this$0 = view;
    }
}
