// Stand-in for WebRTC's VideoRenderer (shipped with QuickBlox's video chat): ties a video track to the view it is
// shown in.
package org.webrtc;

public class VideoRenderer {
    private final SurfaceViewRenderer view;

    public VideoRenderer(SurfaceViewRenderer view) {
        this.view = view;
    }
}
