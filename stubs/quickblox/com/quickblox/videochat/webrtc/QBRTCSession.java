// Stand-in for QuickBlox's QBRTCSession: one side of a call between users of this JVM, without media. Accepting,
// rejecting and hanging up change the states of both sides and tell their listeners on the main thread.
package com.quickblox.videochat.webrtc;

import com.quickblox.chat.QBServer;
import com.quickblox.videochat.webrtc.QBRTCTypes.QBRTCConnectionState;
import com.quickblox.videochat.webrtc.QBSignalingSpec.QBSignalCMD;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.webrtc.CameraVideoCapturer;

public class QBRTCSession extends BaseSession {
    /** What the sides of one call share; the caller's side comes first. */
    private static final class Call {
        final Integer callerID;
        final List<Integer> opponents;
        final QBRTCTypes.QBConferenceType type;
        final Map<String, String> userInfo = new HashMap<>();
        final List<QBRTCSession> sides = new ArrayList<>();

        Call(Integer callerID, List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
            this.callerID = callerID;
            this.opponents = opponents;
            this.type = type;
        }
    }

    private final Call call;
    private final QBRTCClient client;
    private final Integer me;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;
    private final Map<Integer, PeerChannel> peers = new HashMap<>();
    private final MediaStreamManager mediaStreamManager = new MediaStreamManager();
    private final List<QBRTCSessionConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<QBRTCClientVideoTracksCallbacks<QBRTCSession>> videoTrackCallbacks = new CopyOnWriteArrayList<>();
    private final List<QBRTCSignalingCallback> signalingCallbacks = new CopyOnWriteArrayList<>();

    private QBRTCSession(Call call, QBRTCClient client, Integer me) {
        this.call = call;
        this.client = client;
        this.me = me;
        call.sides.add(this);
        if (!me.equals(call.callerID)) peers.put(call.callerID, new PeerChannel());
        for (Integer id : call.opponents) if (!id.equals(me)) peers.put(id, new PeerChannel());
    }

    /**
     * Rings the reachable opponents as soon as the session is made; a QuickBlox session from
     * createNewSessionWithOpponents rings no one until startCall.
     */
    static QBRTCSession call(QBRTCClient from, List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        synchronized (QBServer.class) {
            QBRTCSession session = new QBRTCSession(new Call(from.userId, new ArrayList<>(opponents), type), from, from.userId);
            for (Integer id : opponents) {
                QBRTCClient to = QBServer.rtcClients.get(id);
                if (to != null && to.prepared) {
                    QBRTCSession side = new QBRTCSession(session.call, to, id);
                    session.sent(QBSignalCMD.CALL, id);
                    to.each(l -> l.onReceiveNewSession(side));
                } else {
                    // An opponent without a prepared client counts as not answering at once;
                    // QuickBlox reports onUserNotAnswer only after the answer time-out.
                    session.peers.get(id).state = QBRTCConnectionState.QB_RTC_CONNECTION_NOT_ANSWER;
                    from.each(l -> l.onUserNotAnswer(session, id));
                }
            }
            if (session.call.sides.size() < 2) session.close();
            return session;
        }
    }

    public Integer getCallerID() {
        return call.callerID;
    }

    public List<Integer> getOpponents() {
        return call.opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return call.type;
    }

    public Map<String, String> getUserInfo() {
        return call.userInfo;
    }

    public QBRTCSessionState getState() {
        return state;
    }

    public PeerChannel getPeerChannel(Integer userId) {
        return peers.get(userId);
    }

    public MediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    /** Answers the call: the other sides hear of it, and this side connects to the sides already in the call. */
    public void acceptCall(Map<String, String> userInfo) {
        synchronized (QBServer.class) {
            if (state != QBRTCSessionState.QB_RTC_SESSION_NEW || me.equals(call.callerID)) return;
            state(QBRTCSessionState.QB_RTC_SESSION_ACTIVE);
            for (QBRTCSession side : call.sides) {
                if (side == this || side.state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) continue;
                sent(QBSignalCMD.ACCEPT, side.me);
                side.client.each(l -> l.onCallAcceptByUser(side, me, userInfo));
                if (side.me.equals(call.callerID) && side.state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
                    side.state(QBRTCSessionState.QB_RTC_SESSION_ACTIVE);
                }
                if (side.state == QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                    side.connect(me);
                    connect(side.me);
                }
            }
        }
    }

    public void rejectCall(Map<String, String> userInfo) {
        synchronized (QBServer.class) {
            if (state == QBRTCSessionState.QB_RTC_SESSION_NEW && !me.equals(call.callerID)) {
                leave(QBRTCConnectionState.QB_RTC_CONNECTION_REJECT, userInfo);
            }
        }
    }

    public void hangUp(Map<String, String> userInfo) {
        synchronized (QBServer.class) {
            if (state != QBRTCSessionState.QB_RTC_SESSION_CLOSED) leave(QBRTCConnectionState.QB_RTC_CONNECTION_HANG_UP, userInfo);
        }
    }

    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        if (!connectionCallbacks.contains(callbacks)) connectionCallbacks.add(callbacks);
    }

    public void removeSessionCallbacksListener(QBRTCSessionConnectionCallbacks callbacks) {
        connectionCallbacks.remove(callbacks);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks<QBRTCSession> callbacks) {
        videoTrackCallbacks.add(callbacks);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks<QBRTCSession> callbacks) {
        videoTrackCallbacks.remove(callbacks);
    }

    public void addSignalingCallback(QBRTCSignalingCallback callback) {
        signalingCallbacks.add(callback);
    }

    public void removeSignalingCallback(QBRTCSignalingCallback callback) {
        signalingCallbacks.remove(callback);
    }

    /**
     * This side leaves the call. The others hear of it; sides still ringing close once the caller is gone, and the
     * call ends when fewer than two sides are left.
     */
    private void leave(QBRTCConnectionState how, Map<String, String> userInfo) {
        for (QBRTCSession side : call.sides) {
            if (side == this || side.state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) continue;
            PeerChannel peer = side.peers.get(me);
            boolean connected = peer.state == QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED;
            peer.state = how;
            if (how == QBRTCConnectionState.QB_RTC_CONNECTION_REJECT) {
                sent(QBSignalCMD.REJECT, side.me);
                side.client.each(l -> l.onCallRejectByUser(side, me, userInfo));
            } else {
                sent(QBSignalCMD.HANG_UP, side.me);
                side.client.each(l -> l.onReceiveHangUpFromUser(side, me, userInfo));
            }
            if (connected) side.tell(c -> c.onConnectionClosedForUser(side, me));
        }
        close();
        int open = 0;
        for (QBRTCSession side : call.sides) {
            if (side.state == QBRTCSessionState.QB_RTC_SESSION_NEW && call.sides.get(0).state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) side.close();
            if (side.state != QBRTCSessionState.QB_RTC_SESSION_CLOSED) open++;
        }
        if (open < 2) for (QBRTCSession side : call.sides) side.close();
    }

    private void close() {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) return;
        client.each(l -> l.onSessionStartClose(this));
        state(QBRTCSessionState.QB_RTC_SESSION_CLOSED);
        client.each(l -> l.onSessionClosed(this));
    }

    private void state(QBRTCSessionState newState) {
        state = newState;
        tell(c -> c.onStateChanged(this, newState));
        if (newState == QBRTCSessionState.QB_RTC_SESSION_ACTIVE && call.type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            QBServer.post(() -> {
                for (QBRTCClientVideoTracksCallbacks<QBRTCSession> c : videoTrackCallbacks) c.onLocalVideoTrackReceive(this, new QBRTCVideoTrack());
            });
        }
    }

    private void connect(Integer peer) {
        peers.get(peer).state = QBRTCConnectionState.QB_RTC_CONNECTION_CONNECTED;
        tell(c -> {
            c.onStartConnectToUser(this, peer);
            c.onConnectedToUser(this, peer);
        });
        if (call.type == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            QBServer.post(() -> {
                for (QBRTCClientVideoTracksCallbacks<QBRTCSession> c : videoTrackCallbacks) c.onRemoteVideoTrackReceive(this, new QBRTCVideoTrack(), peer);
            });
        }
    }

    /**
     * Every signal is reported as sent, and onErrorSendingPacket is never called here; QuickBlox
     * calls it when a signal cannot be delivered.
     */
    private void sent(QBSignalCMD command, Integer to) {
        QBServer.post(() -> {
            for (QBRTCSignalingCallback c : signalingCallbacks) c.onSuccessSendingPacket(command, to);
        });
    }

    private void tell(Consumer<QBRTCSessionConnectionCallbacks> event) {
        QBServer.post(() -> {
            for (QBRTCSessionConnectionCallbacks c : connectionCallbacks) event.accept(c);
        });
    }

    /** The connection of this side to one peer. */
    public static class PeerChannel {
        private QBRTCConnectionState state = QBRTCConnectionState.QB_RTC_CONNECTION_PENDING;

        public QBRTCConnectionState getState() {
            return state;
        }
    }

    /** Audio and video switches of this side; there is no media: the audio switch is kept, the camera switch answers. */
    public static class MediaStreamManager {
        private boolean frontCamera = true;
        private boolean audioEnabled = true;

        public void setAudioEnabled(boolean enabled) {
            audioEnabled = enabled;
        }

        public boolean isAudioEnabled() {
            return audioEnabled;
        }

        /**
         * Does nothing here; in QuickBlox it turns the local video track on or off.
         */
        public void setVideoEnabled(boolean enabled) {
        }

        public void switchCameraInput(CameraVideoCapturer.CameraSwitchHandler handler) {
            frontCamera = !frontCamera;
            handler.onCameraSwitchDone(frontCamera);
        }
    }
}
