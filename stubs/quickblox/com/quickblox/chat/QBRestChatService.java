// Stand-in for QuickBlox's QBRestChatService: dialogs and their message history on the in-process chat service
// (QBServer), as the session user sees them.
package com.quickblox.chat;

import android.os.Bundle;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QBRestChatService {
    /** Creates a dialog owned by the session user, who joins its occupants; a private dialog that exists is reused. */
    public static Performer<QBChatDialog> createChatDialog(QBChatDialog dialog) {
        return new Performer<>(() -> {
            Integer me = QBServer.me();
            List<Integer> occupants = new ArrayList<>(dialog.getOccupants());
            if (!occupants.contains(me)) occupants.add(me);
            QBDialogType type = dialog.getType() != null ? dialog.getType() : occupants.size() == 2 ? QBDialogType.PRIVATE : QBDialogType.GROUP;
            for (QBChatDialog known : QBServer.dialogs.values()) {
                if (type == QBDialogType.PRIVATE && known.getType() == type
                        && new HashSet<>(known.getOccupants()).equals(new HashSet<>(occupants))) return QBServer.dialogFor(known, me);
            }
            QBChatDialog stored = QBServer.copy(dialog);
            stored.setDialogId(QBServer.newId());
            stored.setType(type);
            stored.setUserId(me);
            stored.setOccupantsIds(occupants);
            stored.setCreatedAt(new Date());
            stored.setRoomJid(stored.getDialogId() + "@muc.chat.local");
            QBServer.dialogs.put(stored.getDialogId(), stored);
            QBServer.history.put(stored.getDialogId(), new ArrayList<>());
            QBServer.unread.put(stored.getDialogId(), new HashMap<>());
            return QBServer.dialogFor(stored, me);
        });
    }

    /** Sets the dialog's name and photo when the given dialog has them, and changes its occupants as the builder says. */
    public static Performer<QBChatDialog> updateGroupChatDialog(QBChatDialog dialog, QBDialogRequestBuilder builder) {
        return new Performer<>(() -> {
            QBChatDialog stored = QBServer.dialog(dialog.getDialogId());
            if (dialog.getName() != null) stored.setName(dialog.getName());
            if (dialog.getPhoto() != null) stored.setPhoto(dialog.getPhoto());
            builder.updateOccupants(stored.getOccupants());
            return QBServer.dialogFor(stored, QBServer.me());
        });
    }

    public static Performer<QBChatDialog> getChatDialogById(String dialogId) {
        return new Performer<>(() -> QBServer.dialogFor(QBServer.dialog(dialogId), QBServer.me()));
    }

    /** The session user's dialogs of the given type (null: all), latest message first, with skip and limit. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(QBDialogType type, QBRequestGetBuilder builder) {
        return new Performer<>(() -> {
            Integer me = QBServer.me();
            List<QBChatDialog> found = new ArrayList<>();
            for (QBChatDialog dialog : QBServer.dialogs.values()) {
                if (dialog.getOccupants().contains(me) && (type == null || type == dialog.getType())) found.add(dialog);
            }
            Collections.sort(found, Comparator.comparingLong(QBRestChatService::updatedAt).reversed());
            ArrayList<QBChatDialog> page = new ArrayList<>();
            for (QBChatDialog dialog : page(found, builder)) page.add(QBServer.dialogFor(dialog, me));
            return page;
        });
    }

    /** Without force the session user only leaves the dialog; it goes when nobody is left, or with force. */
    public static Performer<Void> deleteDialog(String dialogId, boolean force) {
        return new Performer<>(() -> {
            QBChatDialog stored = QBServer.dialog(dialogId);
            stored.getOccupants().remove(QBServer.me());
            if (force || stored.getOccupants().isEmpty()) {
                QBServer.dialogs.remove(dialogId);
                QBServer.history.remove(dialogId);
                QBServer.unread.remove(dialogId);
            }
            return null;
        });
    }

    public static Performer<Void> deleteDialogs(StringifyArrayList<String> dialogIds, boolean force, Bundle returnBundle) {
        return new Performer<>(() -> {
            for (String id : dialogIds) deleteDialog(id, force).perform();
            return null;
        });
    }

    /** A dialog's history, oldest first, or newest first after sortDesc("date_sent"); with skip and limit. */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(QBChatDialog dialog, QBRequestGetBuilder builder) {
        return new Performer<>(() -> {
            QBServer.dialog(dialog.getDialogId());
            List<QBChatMessage> messages = new ArrayList<>(QBServer.history.get(dialog.getDialogId()));
            Collections.sort(messages, Comparator.comparingLong(QBChatMessage::getDateSent));
            if ("date_sent".equals(builder.getSortDesc())) Collections.reverse(messages);
            ArrayList<QBChatMessage> page = new ArrayList<>();
            for (QBChatMessage message : page(messages, builder)) page.add(QBServer.copy(message));
            return page;
        });
    }

    /** Removes the messages from the history, for everyone. */
    public static Performer<Void> deleteMessages(Set<String> messageIds, boolean force) {
        return new Performer<>(() -> {
            for (List<QBChatMessage> messages : QBServer.history.values()) messages.removeIf(m -> messageIds.contains(m.getId()));
            return null;
        });
    }

    private static long updatedAt(QBChatDialog dialog) {
        return Math.max(dialog.getLastMessageDateSent(), dialog.getCreatedAt().getTime() / 1000);
    }

    private static <T> List<T> page(List<T> items, QBRequestGetBuilder builder) {
        int from = Math.min(builder.getSkip(), items.size());
        return items.subList(from, Math.min(from + builder.getLimit(), items.size()));
    }
}
