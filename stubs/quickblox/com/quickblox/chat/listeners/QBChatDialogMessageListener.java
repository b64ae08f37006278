// Stand-in for QuickBlox's QBChatDialogMessageListener.
package com.quickblox.chat.listeners;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.model.QBChatMessage;

public interface QBChatDialogMessageListener {
    void processMessage(String dialogId, QBChatMessage message, Integer senderId);

    /** The in-process service never fails to deliver, so this is never called. */
    default void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
    }
}
