// Stand-in for QuickBlox's QBIncomingMessagesManager: listeners of every dialog message this user receives.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBIncomingMessagesManager {
    final List<QBChatDialogMessageListener> listeners = new CopyOnWriteArrayList<>();

    QBIncomingMessagesManager() {
    }

    public void addDialogMessageListener(QBChatDialogMessageListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeDialogMessageListrener(QBChatDialogMessageListener listener) {
        listeners.remove(listener);
    }
}
