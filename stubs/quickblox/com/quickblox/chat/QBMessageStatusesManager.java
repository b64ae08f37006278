// Stand-in for QuickBlox's QBMessageStatusesManager: listeners told when this user's messages are delivered or read.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QBMessageStatusesManager {
    final List<QBMessageStatusListener> listeners = new CopyOnWriteArrayList<>();

    QBMessageStatusesManager() {
    }

    public void addMessageStatusListener(QBMessageStatusListener listener) {
        listeners.add(listener);
    }

    public Collection<QBMessageStatusListener> getMessageStatusListeners() {
        return listeners;
    }
}
