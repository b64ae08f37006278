// Stand-in for QuickBlox's QBRTCVideoTrack: a video track without frames; it keeps the renderers it is shown in.
package com.quickblox.videochat.webrtc.view;

import java.util.ArrayList;
import java.util.List;
import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void cleanUp() {
        renderers.clear();
    }
}
