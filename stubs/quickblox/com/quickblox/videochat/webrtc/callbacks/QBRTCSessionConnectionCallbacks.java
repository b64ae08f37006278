// Stand-in for QuickBlox's QBRTCSessionConnectionCallbacks: the connections of one side of a call to its peers.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCSessionConnectionCallbacks {
    void onStartConnectToUser(QBRTCSession session, Integer userId);

    void onConnectedToUser(QBRTCSession session, Integer userId);

    void onConnectionClosedForUser(QBRTCSession session, Integer userId);

    void onDisconnectedFromUser(QBRTCSession session, Integer userId);

    void onDisconnectedTimeoutFromUser(QBRTCSession session, Integer userId);

    void onConnectionFailedWithUser(QBRTCSession session, Integer userId);

    void onStateChanged(QBRTCSession session, BaseSession.QBRTCSessionState state);
}
