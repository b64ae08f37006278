// Stand-in for QuickBlox's QBRTCClient: one user's calls. getInstance() returns the client of the session user; a
// call started here reaches the clients of its opponents that are prepared to process calls, in this JVM.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBServer;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.webrtc.CameraVideoCapturer;

public class QBRTCClient {
    final Integer userId;
    boolean prepared;
    private final List<QBRTCClientSessionCallbacks> listeners = new CopyOnWriteArrayList<>();

    private QBRTCClient(Integer userId) {
        this.userId = userId;
    }

    public static QBRTCClient getInstance(Context context) {
        synchronized (QBServer.class) {
            return QBServer.rtcClients.computeIfAbsent(QBServer.sessionUser, QBRTCClient::new);
        }
    }

    /** Starts a call from this client's user; its opponents' clients get onReceiveNewSession. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents, QBRTCTypes.QBConferenceType type) {
        return QBRTCSession.call(this, opponents, type);
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        listeners.remove(listener);
    }

    public void prepareToProcessCalls() {
        prepared = true;
    }

    /** The host has no camera, so there are no camera events. */
    public void setCameraErrorHandler(CameraVideoCapturer.CameraEventsHandler handler) {
    }

    /** Calls need no signaling channel in this JVM. */
    public void addSignaling(QBChatService.Signaling signaling) {
    }

    public void destroy() {
        synchronized (QBServer.class) {
            prepared = false;
            listeners.clear();
            QBServer.rtcClients.remove(userId, this);
        }
    }

    /** Tells the listeners of this client, on the main thread. */
    void each(Consumer<QBRTCClientSessionCallbacks> event) {
        QBServer.post(() -> {
            for (QBRTCClientSessionCallbacks listener : listeners) event.accept(listener);
        });
    }
}
