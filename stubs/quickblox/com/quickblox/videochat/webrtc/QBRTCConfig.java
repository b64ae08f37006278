// Stand-in for QuickBlox's QBRTCConfig: settings of the media engine, which the stand-in calls do not have.
package com.quickblox.videochat.webrtc;

public class QBRTCConfig {
    public static void setMaxOpponentsCount(Integer count) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setDisconnectTime(Integer seconds) {
    }
}
