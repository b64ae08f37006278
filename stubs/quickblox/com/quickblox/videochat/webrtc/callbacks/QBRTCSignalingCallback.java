// Stand-in for QuickBlox's QBRTCSignalingCallback: the signals one side of a call sends.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBSignalingSpec;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;

public interface QBRTCSignalingCallback {
    void onSuccessSendingPacket(QBSignalingSpec.QBSignalCMD command, Integer userId);

    void onErrorSendingPacket(QBSignalingSpec.QBSignalCMD command, Integer userId, QBRTCSignalException e);
}
