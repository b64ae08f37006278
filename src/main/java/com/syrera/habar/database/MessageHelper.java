/*
 * Static helpers that run queries on MessageModel rows through the app-wide data store from
 * HabarApp. Some calls execute at once and return lists, single entities or nothing, while others
 * return RxJava Observables wrapped with applySchedulers from DBHelper. Incoming chat messages are
 * converted to MessageModel by MessageConverter before being upserted.
 */
package com.syrera.habar.database;

import android.support.annotation.Nullable;

import com.syrera.habar.HabarApp;
import com.syrera.habar.database.converters.MessageConverter;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Collections;
import java.util.List;

import rx.Observable;

public class MessageHelper extends DBHelper {

    /**
     * Fetches every message whose chatId equals the dialog's chat id; a null dialog throws before
     * the query runs.
     */
    public static List<MessageModel> loadFromDB(ChatModel dialog) {
        return HabarApp.getInstance().getData()
                .select(MessageModel.class)
                .where(MessageModelEntity.CHAT_ID.eq(dialog.getChatId()))
                .get().toList();
    }

    public static List<MessageModelEntity> loadFromDB(String corrId) {
        return HabarApp.getInstance().getData()
                .select(MessageModelEntity.class)
                .where(MessageModelEntity.CHAT_ID.eq(corrId))
                .get().toList();
    }

    public static List<MessageModel> loadFromDB() {
        return HabarApp.getInstance().getData()
                .select(MessageModel.class)
                .get().toList();
    }

    /**
     * Wraps the text in % for a SQL LIKE substring match, so "abc" becomes "%abc%"; any % or _
     * inside text also acts as a wildcard.
     */
    public static List<MessageModel> search(String text) {
        List<MessageModel> messages = HabarApp.getInstance().getData()
                .select(MessageModel.class)
                .where(MessageModelEntity.TEXT.like("%" + text + "%"))
                .get().toList();
        // Falls back to an immutable empty list, so callers cannot add to the result in that case.
        if (messages != null) {
            return messages;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * value() runs the delete at once on the calling thread, removing every message row.
     */
    public static void clear() {
        HabarApp.getInstance().getData()
                .delete(MessageModel.class).get().value();
    }

    public static Observable<MessageModelEntity> getMessageById(String messageID) {
        return HabarApp.getInstance().getData()
                .select(MessageModelEntity.class)
                .where(MessageModelEntity.ID.eq(messageID))
                .get().toObservable().compose(applySchedulers());
    }

    /**
     * Blocking lookup that returns null when no row has the id, unlike getMessageById, which runs
     * through applySchedulers.
     */
    @Nullable
    public static MessageModelEntity getMessageModelById(String messageID) {
        return HabarApp.getInstance().getData()
                .select(MessageModelEntity.class)
                .where(MessageModelEntity.ID.eq(messageID))
                .get().firstOrNull();
    }

    /**
     * Upsert inserts or updates by the message id key.
     */
    public static Observable<MessageModel> save(MessageModel messageModel) {
        return HabarApp.getInstance().getData().upsert(messageModel).toObservable().compose(applySchedulers());
    }

    public static void removeById(String messageID) {
        HabarApp.getInstance().getData().delete(MessageModel.class)
                .where(MessageModelEntity.ID.eq(messageID))
                .get().value();
    }

    /**
     * The false flag tells the converter to build a non-pending model; saveWithPending passes
     * true.
     */
    public static Observable<MessageModel> save(QBChatMessage message) {
        return HabarApp.getInstance().getData().upsert(MessageConverter.INSTANCE.fromQbChatMessageToMessageModel(message, false)).toObservable().compose(applySchedulers());
    }

    @Deprecated
    public static Observable<MessageModel> saveWithPending(QBChatMessage message) {
        return HabarApp.getInstance().getData().upsert(MessageConverter.INSTANCE.fromQbChatMessageToMessageModel(message, true)).toObservable().compose(applySchedulers());
    }

    /**
     * Blocking delete of every message in one chat; other chats are untouched.
     */
    public static void deleteAllMessagesForDialog(String chatId) {
        HabarApp.getInstance().getData().delete(MessageModel.class)
                .where(MessageModelEntity.CHAT_ID.eq(chatId))
                .get().value();
    }
}
