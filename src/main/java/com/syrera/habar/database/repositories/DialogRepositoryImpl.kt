/*
 * Carries out DialogRepository against the shared data store for chats and messages, and against
 * the QuickBlox REST chat service for remote deletion. The local deletes and updateLastMessageInfo
 * block until the store finishes. getChatById and removeLastMessageInfo return Observables
 * instead. Deleting a chat leaves its messages in place, so callers clear those with
 * deleteChatMessagesByChatIds.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.ChatModelEntity
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.quickblox.chat.QBRestChatService
import com.quickblox.core.helper.StringifyArrayList
import rx.Completable
import rx.Observable
import java.util.Date

class DialogRepositoryImpl : DialogRepository {

    /**
     * value() forces the delete to run now, on the calling thread, and the count it returns is
     * thrown away.
     */
    override fun deleteChatByIds(ids: List<String>) {
        HabarApp.getInstance()
                .data
                .delete(ChatModel::class.java)
                .where(ChatModelEntity.CHAT_ID.`in`(ids))
                .get()
                .value()
    }

    /**
     * Emits each chat row with that id; an unknown id gives an empty stream.
     */
    override fun getChatById(id: String): Observable<ChatModel> =
            HabarApp.getInstance()
                    .data
                    .select(ChatModel::class.java)
                    .where(ChatModelEntity.CHAT_ID.eq(id))
                    .get()
                    .toObservable()

    override fun deleteChatMessagesByChatIds(ids: List<String>) {
        HabarApp.getInstance()
                .data
                .delete(MessageModel::class.java)
                .where(MessageModelEntity.CHAT_ID.`in`(ids))
                .get()
                .value()
    }

    override fun remoteDeleteChatsByIds(ids: List<String>): Completable {
        // fromCallable holds back the network call until subscription, and anything perform()
        // throws reaches the subscriber as onError.
        return Completable.fromCallable {
            val groupIds: StringifyArrayList<String> = StringifyArrayList<String>()
            groupIds.addAll(ids)
            QBRestChatService.deleteDialogs(groupIds, false, null).perform()
        }
    }

    override fun updateLastMessageInfo(id: String, message: MessageModel) {
        val chatModel = HabarApp.getInstance()
                .data
                .select(ChatModelEntity::class.java)
                .where(ChatModelEntity.CHAT_ID.eq(id))
                .get()
                .firstOrNull()
        chatModel
                .apply {
                    // Copies the message's date, text and sender onto the chat row.
                    this.lastMessageDate = message.date
                    this.lastMessageText = message.text
                    this.lastMessageUserId = message.senderId
                }
                .also {
                    // toBlocking().value() waits for the upsert, so the method returns only after
                    // the row is written.
                    HabarApp.getInstance()
                            .data
                            .upsert(it)
                            .toBlocking()
                            .value()
                }
    }

    /**
     * first() takes the first chat with this id and, in RxJava, signals an error when there is
     * none.
     */
    override fun removeLastMessageInfo(id: String): Observable<ChatModel> =
            HabarApp.getInstance()
                    .data
                    .select(ChatModelEntity::class.java)
                    .where(ChatModelEntity.CHAT_ID.eq(id))
                    .get()
                    .toObservable()
                    .first()
                    .flatMap { chat ->
                        chat.lastMessageDate = Date(Long.MIN_VALUE)
                        // The date set just above is Date(Long.MIN_VALUE), the earliest value Date
                        // can hold, so the chat sorts before any chat with a real message.
                        chat.lastMessageText = null
                        chat.lastMessageUserId = null

                        // The Observable from the update is what reaches the caller.
                        HabarApp.getInstance()
                                .data
                                .update(chat)
                                .toObservable()
                    }

}
