package com.syrera.habar.utils.qb;

import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.model.QBChatMessage;

/**
 * A message listener that ignores everything, so subclasses override only what they need.
 */
public class QbChatDialogMessageListenerImp implements QBChatDialogMessageListener {

    @Override
    public void processMessage(String dialogId, QBChatMessage message, Integer senderId) {
    }

    @Override
    public void processError(String dialogId, QBChatException e, QBChatMessage message, Integer senderId) {
    }
}
