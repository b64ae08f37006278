/*
 * Holds a chat id string set at construction and returned by getChatId.
 */
package com.syrera.habar.events;

public class OpenChatEvent {
    private String chatId;

    public OpenChatEvent(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
