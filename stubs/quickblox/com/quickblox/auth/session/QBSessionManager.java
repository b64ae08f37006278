// Stand-in for QuickBlox's QBSessionManager: the session that QBUsers.signIn or QBChatService.login opened on the
// in-process chat service (QBServer).
package com.quickblox.auth.session;

import com.quickblox.chat.QBServer;

public class QBSessionManager {
    private static final QBSessionManager instance = new QBSessionManager();

    public static QBSessionManager getInstance() {
        return instance;
    }

    public String getToken() {
        return QBServer.token;
    }

    /** Null when there is no session. */
    public QBSessionParameters getSessionParameters() {
        return QBServer.token == null ? null : new QBSessionParameters();
    }

    public static class QBSessionParameters {
    }
}
