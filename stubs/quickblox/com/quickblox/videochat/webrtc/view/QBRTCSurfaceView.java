// Stand-in for QuickBlox's QBRTCSurfaceView: the view a video track is shown in (from layouts).
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import org.webrtc.SurfaceViewRenderer;

public class QBRTCSurfaceView extends SurfaceViewRenderer {
    public QBRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
