// Stand-in for QuickBlox's QBRTCMediaConfig: video settings of the media engine, which the stand-in calls do not have.
package com.quickblox.videochat.webrtc;

public class QBRTCMediaConfig {
    public static void setVideoWidth(int width) {
    }

    public static void setVideoHeight(int height) {
    }
}
