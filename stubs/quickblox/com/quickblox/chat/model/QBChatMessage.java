// Stand-in for QuickBlox's QBChatMessage: a dialog or system message with its properties, attachments and the ids
// of the users it was delivered to and read by.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QBChatMessage implements Serializable {
    private String id;
    private String dialogId;
    private Integer senderId;
    private Integer recipientId;
    private String body;
    private long dateSent;
    private boolean markable;
    private final HashMap<String, Object> properties = new HashMap<>();
    private final ArrayList<QBAttachment> attachments = new ArrayList<>();
    private final ArrayList<Integer> readIds = new ArrayList<>();
    private final ArrayList<Integer> deliveredIds = new ArrayList<>();

    /** As in the SDK, a new message already carries its id, made on the client, so it can be stored before it is sent. */
    public QBChatMessage() {
        id = com.quickblox.chat.QBServer.newId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** Seconds since the epoch. */
    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    /** A markable message is marked delivered to each occupant it reaches. */
    public boolean isMarkable() {
        return markable;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<Integer> getReadIds() {
        return readIds;
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }
}
