// Not part of QuickBlox: the in-memory "server" that every QB* entry point in this JVM shares. It keeps the users,
// the session, the dialogs with their history and unread counts, the uploaded files and the call clients, and it
// hands chat events to the listeners of every signed-in occupant on the main thread. Tests call reset().
package com.quickblox.chat;

import android.os.Handler;
import android.os.Looper;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;
import com.quickblox.chat.listeners.QBChatDialogTypingListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.utils.MongoDBObjectId;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.SmackException;

public final class QBServer {
    /** Accounts by id, with their passwords. */
    public static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    /** Time in ms of each user's last sign-in, chat log-in or log-out, or sent message. */
    public static final Map<Integer, Long> lastActivity = new HashMap<>();
    /** The session: its token and user, set by QBUsers.signIn and QBChatService.login. */
    public static String token;
    public static Integer sessionUser;
    /** Uploaded files by uid, in upload order (a file's id is its position + 1). */
    public static final Map<String, File> files = new LinkedHashMap<>();
    /** Call clients by user id. */
    public static final Map<Integer, QBRTCClient> rtcClients = new HashMap<>();
    /** Push events sent through QBPushNotifications, oldest first. */
    public static final List<com.quickblox.messages.model.QBEvent> pushEvents = new ArrayList<>();

    /** Logged-in chat services by user id, and the one not logged in yet that getInstance() hands out. */
    static final Map<Integer, QBChatService> online = new HashMap<>();
    static QBChatService idle;
    static final Map<String, QBChatDialog> dialogs = new LinkedHashMap<>();
    static final Map<String, List<QBChatMessage>> history = new HashMap<>();
    static final Map<String, Map<Integer, Integer>> unread = new HashMap<>();

    private QBServer() {
    }

    public static synchronized void reset() {
        for (QBChatService chat : online.values()) chat.user = null;
        users.clear();
        lastActivity.clear();
        token = null;
        sessionUser = null;
        files.clear();
        rtcClients.clear();
        pushEvents.clear();
        online.clear();
        idle = null;
        dialogs.clear();
        history.clear();
        unread.clear();
    }

    /** The uploaded file whose uid, id or public URL is given, or null. */
    public static synchronized File content(String key) {
        String uid = key.substring(key.lastIndexOf('/') + 1);
        int id = 0;
        for (Map.Entry<String, File> e : files.entrySet()) {
            if (e.getKey().equals(uid) || String.valueOf(++id).equals(key)) return e.getValue();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user as the service shows it: without the password. */
    public static QBUser publicCopy(QBUser user) {
        QBUser copy = copy(user);
        copy.setPassword(null);
        return copy;
    }

    public static QBUser user(Integer id) throws QBResponseException {
        QBUser user = users.get(id);
        if (user == null) throw new QBResponseException("User not found: " + id);
        return user;
    }

    /** The session user's id. */
    public static Integer me() throws QBResponseException {
        if (sessionUser == null) throw new QBResponseException("Token is required");
        return sessionUser;
    }

    public static String newId() {
        return MongoDBObjectId.get().toString();
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static QBChatDialog dialog(String id) throws QBResponseException {
        QBChatDialog dialog = dialogs.get(id);
        if (dialog == null) throw new QBResponseException("Dialog not found: " + id);
        return dialog;
    }

    /** A dialog as the given user sees it: with that user's unread count. */
    static QBChatDialog dialogFor(QBChatDialog stored, Integer user) {
        QBChatDialog copy = copy(stored);
        Integer count = unread.get(stored.getDialogId()).get(user);
        copy.setUnreadMessageCount(count == null ? 0 : count);
        return copy;
    }

    private static QBUser sender(QBChatService from) throws SmackException.NotConnectedException {
        QBUser user = from.user;
        if (user == null) throw new SmackException.NotConnectedException();
        return user;
    }

    /**
     * Sends a message to a dialog: it is kept in the history when it has save_to_history=1, and handed to the
     * logged-in occupants other than the sender; a markable message is then marked delivered to each of them.
     */
    public static synchronized void send(QBChatService from, String dialogId, QBChatMessage message)
            throws SmackException.NotConnectedException {
        Integer sender = sender(from).getId();
        QBChatDialog dialog = dialogs.get(dialogId);
        if (dialog == null) throw new IllegalArgumentException("Dialog not found: " + dialogId);
        if (message.getId() == null) message.setId(newId());
        QBChatMessage sent = copy(message);
        sent.setDialogId(dialogId);
        sent.setSenderId(sender);
        if (sent.getDateSent() == 0) sent.setDateSent(System.currentTimeMillis() / 1000);
        sent.getReadIds().clear();
        sent.getReadIds().add(sender);
        sent.getDeliveredIds().clear();
        sent.getDeliveredIds().add(sender);
        lastActivity.put(sender, System.currentTimeMillis());
        for (Integer id : dialog.getOccupants()) {
            if (dialog.getType() == QBDialogType.PRIVATE && !id.equals(sender)) sent.setRecipientId(id);
        }
        if ("1".equals(sent.getProperty("save_to_history"))) {
            history.get(dialogId).add(sent);
            dialog.setLastMessage(sent.getBody());
            dialog.setLastMessageDateSent(sent.getDateSent());
            dialog.setLastMessageUserId(sender);
            Map<Integer, Integer> counts = unread.get(dialogId);
            for (Integer id : dialog.getOccupants()) {
                if (!id.equals(sender)) counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
            }
        }
        for (Integer id : dialog.getOccupants()) {
            QBChatService to = online.get(id);
            if (id.equals(sender) || to == null) continue;
            QBChatMessage received = copy(sent);
            post(() -> {
                for (QBChatDialogMessageListener l : to.getIncomingMessagesManager().listeners) l.processMessage(dialogId, received, sender);
            });
            if (sent.isMarkable()) {
                sent.getDeliveredIds().add(id);
                post(() -> {
                    for (QBMessageStatusListener l : from.getMessageStatusesManager().listeners) l.processMessageDelivered(sent.getId(), dialogId, id);
                });
            }
        }
    }

    /** Marks a message read by the reader: the sender's status listeners hear of it, the reader's unread count drops. */
    public static synchronized void read(QBChatService from, String dialogId, QBChatMessage message)
            throws SmackException.NotConnectedException {
        Integer reader = sender(from).getId();
        for (QBChatMessage stored : history.containsKey(dialogId) ? history.get(dialogId) : Collections.<QBChatMessage>emptyList()) {
            if (stored.getId().equals(message.getId()) && !stored.getReadIds().contains(reader)) {
                stored.getReadIds().add(reader);
                Map<Integer, Integer> counts = unread.get(dialogId);
                if (counts.containsKey(reader) && counts.get(reader) > 0) counts.put(reader, counts.get(reader) - 1);
            }
        }
        QBChatService to = online.get(message.getSenderId());
        if (to != null) post(() -> {
            for (QBMessageStatusListener l : to.getMessageStatusesManager().listeners) l.processMessageRead(message.getId(), dialogId, reader);
        });
    }

    /** Tells the typing listeners that the other logged-in occupants keep for this dialog. */
    public static synchronized void typing(QBChatService from, String dialogId, boolean typing)
            throws SmackException.NotConnectedException {
        Integer sender = sender(from).getId();
        QBChatDialog dialog = dialogs.get(dialogId);
        for (Integer id : dialog == null ? Collections.<Integer>emptyList() : dialog.getOccupants()) {
            QBChatService to = online.get(id);
            if (id.equals(sender) || to == null || !to.typing.containsKey(dialogId)) continue;
            List<QBChatDialogTypingListener> listeners = new ArrayList<>(to.typing.get(dialogId));
            post(() -> {
                for (QBChatDialogTypingListener l : listeners) {
                    if (typing) l.processUserIsTyping(dialogId, sender);
                    else l.processUserStopTyping(dialogId, sender);
                }
            });
        }
    }

    /** Adds or removes a typing listener of a user's dialog. */
    public static synchronized void listenTyping(QBChatService chat, String dialogId, QBChatDialogTypingListener listener, boolean add) {
        List<QBChatDialogTypingListener> listeners = chat.typing.get(dialogId);
        if (listeners == null) chat.typing.put(dialogId, listeners = new ArrayList<>());
        listeners.remove(listener);
        if (add) listeners.add(listener);
    }

    /** Hands a system message to its recipient's system message listeners, if the recipient is logged in. */
    static synchronized void system(QBChatService from, QBChatMessage message) throws SmackException.NotConnectedException {
        QBChatMessage sent = copy(message);
        sent.setSenderId(sender(from).getId());
        QBChatService to = online.get(sent.getRecipientId());
        if (to != null) post(() -> {
            for (QBSystemMessageListener l : to.getSystemMessagesManager().listeners) l.processMessage(sent);
        });
    }
}
