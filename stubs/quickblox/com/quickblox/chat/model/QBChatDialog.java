// Stand-in for QuickBlox's QBChatDialog: a private or group dialog as one user sees it, and that user's sending,
// reading and typing in it through the in-process chat service (QBServer). It acts as the chat service given to
// initForChat, or else as QBChatService.getInstance().
package com.quickblox.chat.model;

import android.os.Bundle;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBServer;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

public class QBChatDialog implements Serializable {
    private String dialogId;
    private QBDialogType type;
    private String name;
    private String photo;
    private String roomJid;
    private Integer userId;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private Date createdAt;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer lastMessageUserId;
    private Integer unreadMessageCount;
    private transient QBChatService chat;
    private transient boolean joined;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public boolean isPrivate() {
        return type == QBDialogType.PRIVATE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    /** The owner's id. */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = new ArrayList<>(occupantsIds);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since the epoch. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public Integer getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(Integer lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void initForChat(QBChatService chat) {
        this.chat = chat;
    }

    private QBChatService chat() {
        return chat != null ? chat : QBChatService.getInstance();
    }

    /** Enters the dialog's room; the history comes over REST, whatever the history asks. */
    public void join(DiscussionHistory history) throws SmackException.NotConnectedException {
        // Only checks the login and sets the flag, with no room presence sent, unlike the SDK,
        // whose join enters the group's XMPP room on the server.
        if (!chat().isLoggedIn()) throw new SmackException.NotConnectedException();
        joined = true;
    }

    public void join(DiscussionHistory history, QBEntityCallback<Void> callback) {
        try {
            join(history);
        } catch (SmackException.NotConnectedException e) {
            callback.onError(new QBResponseException("Not connected to chat"));
            return;
        }
        callback.onSuccess(null, new Bundle());
    }

    public boolean isJoined() {
        return joined;
    }

    public void leave() {
        // Only clears the local flag and needs no connection, unlike the SDK, whose leave sends
        // the room a presence that takes the user out of it.
        joined = false;
    }

    public void sendMessage(QBChatMessage message) throws SmackException.NotConnectedException {
        QBServer.send(chat(), dialogId, message);
    }

    public void sendMessageWithoutJoin(QBChatMessage message) throws SmackException.NotConnectedException {
        QBServer.send(chat(), dialogId, message);
    }

    public void readMessage(QBChatMessage message, QBEntityCallback<Void> callback) {
        try {
            QBServer.read(chat(), dialogId, message);
        } catch (SmackException.NotConnectedException e) {
            callback.onError(new QBResponseException("Not connected to chat"));
            return;
        }
        callback.onSuccess(null, new Bundle());
    }

    public void addIsTypingListener(QBChatDialogTypingListener listener) {
        QBServer.listenTyping(chat(), dialogId, listener, true);
    }

    public void removeIsTypingListener(QBChatDialogTypingListener listener) {
        QBServer.listenTyping(chat(), dialogId, listener, false);
    }

    public void sendIsTypingNotification() throws SmackException.NotConnectedException {
        QBServer.typing(chat(), dialogId, true);
    }

    public void sendStopTypingNotification() throws SmackException.NotConnectedException {
        QBServer.typing(chat(), dialogId, false);
    }
}
