// Stand-in for QuickBlox's QBRTCClientVideoTracksCallbacks: the video tracks of a video call.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public interface QBRTCClientVideoTracksCallbacks<T> {
    void onLocalVideoTrackReceive(T session, QBRTCVideoTrack track);

    void onRemoteVideoTrackReceive(T session, QBRTCVideoTrack track, Integer userId);
}
