// Stand-in for QuickBlox's QBSignalingSpec: the commands one side of a call sends to the other.
package com.quickblox.videochat.webrtc;

public class QBSignalingSpec {
    public enum QBSignalCMD {
        CALL, ACCEPT, REJECT, HANG_UP
    }
}
