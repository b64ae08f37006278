// Stand-in for QuickBlox's QBMessageStatusListener.
package com.quickblox.chat.listeners;

public interface QBMessageStatusListener {
    void processMessageDelivered(String messageId, String dialogId, Integer userId);

    void processMessageRead(String messageId, String dialogId, Integer userId);
}
