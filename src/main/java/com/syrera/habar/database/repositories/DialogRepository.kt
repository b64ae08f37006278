/*
 * Declares local chat and message removal by chat id, lookup of a chat, remote dialog deletion,
 * and upkeep of a chat's last-message fields.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import rx.Completable
import rx.Observable

interface DialogRepository {
    fun deleteChatByIds(ids: List<String>)
    fun getChatById(id: String): Observable<ChatModel>
    fun deleteChatMessagesByChatIds(ids: List<String>)
    /**
     * This is the only member that goes to the remote service.
     */
    fun remoteDeleteChatsByIds(ids: List<String>) : Completable
    fun updateLastMessageInfo(id: String, message: MessageModel)
    fun removeLastMessageInfo(id: String) :  Observable<ChatModel>
}
