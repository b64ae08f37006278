/*
 * Holds a chat model and a list of its messages, with the chat id read from the model once, at
 * construction.
 */
package com.syrera.habar.events;

import com.syrera.habar.database.ChatModel;
import com.syrera.habar.database.MessageModel;

import java.util.List;

public class MessageEvent {
    private final String chatId;
    private final ChatModel chatModel;
    private final List<MessageModel> messages;

    public MessageEvent(ChatModel chatModel, List<MessageModel> messages) {
        // chatModel must be non-null here, and getChatId keeps returning this captured value even
        // if the model later changes.
        this.chatId = chatModel.getChatId();
        this.chatModel = chatModel;
        this.messages = messages;
    }

    public List<MessageModel> getMessages() {
        return messages;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatModel getChatModel() {
        return chatModel;
    }
}
