// Stand-in for QuickBlox's QBChatService: one user's chat connection to the in-process chat service (QBServer).
// getInstance() returns the connection of the session user, or else one that is not logged in yet; a test acts as
// another user by signing in as that user (QBUsers.signIn) and logging in the instance it then gets.
package com.quickblox.chat;

import android.os.Bundle;
import com.quickblox.chat.connections.tcp.QBTcpConfigurationBuilder;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.ConnectionListener;

public class QBChatService {
    volatile QBUser user;
    /** Typing listeners of this user's dialogs, by dialog id. */
    final Map<String, List<QBChatDialogTypingListener>> typing = new HashMap<>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final QBIncomingMessagesManager incomingMessagesManager = new QBIncomingMessagesManager();
    private final QBSystemMessagesManager systemMessagesManager = new QBSystemMessagesManager(this);
    private final QBMessageStatusesManager messageStatusesManager = new QBMessageStatusesManager();
    private final SignalingManager signalingManager = new SignalingManager();

    private QBChatService() {
    }

    public static QBChatService getInstance() {
        synchronized (QBServer.class) {
            QBChatService chat = QBServer.sessionUser == null ? null : QBServer.online.get(QBServer.sessionUser);
            if (chat != null) return chat;
            if (QBServer.idle == null) QBServer.idle = new QBChatService();
            return QBServer.idle;
        }
    }

    /** Connection settings of a network client; the in-process service has no use for them. */
    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setDefaultAutoSendPresenceInterval(int seconds) {
    }

    public static void setConfigurationBuilder(ConfigurationBuilder builder) {
    }

    public void setUseStreamManagement(boolean use) {
    }

    /** Checks the user's credentials, makes the user the session user and connects this instance as that user. */
    public void login(QBUser qbUser, QBEntityCallback<QBUser> callback) {
        QBUser signedIn;
        try {
            signedIn = QBUsers.signIn(qbUser).perform();
        } catch (QBResponseException e) {
            callback.onError(e);
            return;
        }
        synchronized (QBServer.class) {
            if (user != null) QBServer.online.remove(user.getId(), this);
            user = signedIn;
            QBServer.online.put(signedIn.getId(), this);
            if (QBServer.idle == this) QBServer.idle = null;
        }
        callback.onSuccess(signedIn, new Bundle());
    }

    public void logout(QBEntityCallback<Void> callback) {
        disconnect();
        callback.onSuccess(null, new Bundle());
    }

    public void destroy() {
        disconnect();
        synchronized (QBServer.class) {
            if (QBServer.idle == this) QBServer.idle = null;
        }
        connectionListeners.clear();
    }

    private void disconnect() {
        synchronized (QBServer.class) {
            if (user == null) return;
            QBServer.online.remove(user.getId(), this);
            QBServer.lastActivity.put(user.getId(), System.currentTimeMillis());
            user = null;
        }
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public QBUser getUser() {
        return user;
    }

    /** Seconds since the user's last activity; 0 while the user is logged in to chat. */
    public long getLastUserActivity(Integer userId) throws QBResponseException {
        synchronized (QBServer.class) {
            QBServer.user(userId);
            if (QBServer.online.containsKey(userId)) return 0;
            Long last = QBServer.lastActivity.get(userId);
            return last == null ? 0 : (System.currentTimeMillis() - last) / 1000;
        }
    }

    /** Listeners of a network connection; an in-process connection never drops, so they are only kept. */
    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public QBIncomingMessagesManager getIncomingMessagesManager() {
        return incomingMessagesManager;
    }

    public QBSystemMessagesManager getSystemMessagesManager() {
        return systemMessagesManager;
    }

    public QBMessageStatusesManager getMessageStatusesManager() {
        return messageStatusesManager;
    }

    public SignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    public static class ConfigurationBuilder extends QBTcpConfigurationBuilder {
    }

    /** Calls go through the in-process service (QBRTCClient), so no signaling channel is ever created. */
    public static class SignalingManager {
        private final List<SignalingListener> listeners = new CopyOnWriteArrayList<>();

        public void addSignalingManagerListener(SignalingListener listener) {
            listeners.add(listener);
        }
    }

    public interface SignalingListener {
        void signalingCreated(Signaling signaling, boolean createdLocally);
    }

    public static class Signaling {
    }
}
