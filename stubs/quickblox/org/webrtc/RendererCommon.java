// Stand-in for WebRTC's RendererCommon (shipped with QuickBlox's video chat).
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
