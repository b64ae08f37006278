// Stand-in for QuickBlox's QBSystemMessagesManager: system messages to one user, not kept in any history.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jivesoftware.smack.SmackException;

public class QBSystemMessagesManager {
    final List<QBSystemMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final QBChatService chat;

    QBSystemMessagesManager(QBChatService chat) {
        this.chat = chat;
    }

    /** Sends the message to its recipientId. */
    public void sendSystemMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBServer.system(chat, message);
    }

    public void addSystemMessageListener(QBSystemMessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeSystemMessageListener(QBSystemMessageListener listener) {
        listeners.remove(listener);
    }
}
