// Stand-in for QuickBlox's BaseSession.
package com.quickblox.videochat.webrtc;

public abstract class BaseSession {
    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW, QB_RTC_SESSION_ACTIVE, QB_RTC_SESSION_CLOSED
    }
}
