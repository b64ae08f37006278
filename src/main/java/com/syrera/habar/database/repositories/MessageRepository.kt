/*
 * Declares the message data operations the app depends on, pairing blocking Sync calls that return
 * values directly with Rx variants that return Single or Observable. It covers local reads and
 * saves, remote history fetched for a QBChatDialog, pending-message lookups, deletes, and turning
 * files into document info or bitmaps for attachments.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.MessageModel
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.exception.QBResponseException
import rx.Observable
import rx.Single
import java.io.File
import java.util.Date

interface MessageRepository {

    fun getAllMessagesPartially(chatId: String, partSize: Int): Observable<List<MessageModel>>

    fun getLocalMessageSync(id: String): MessageModel

    fun getLocalMessagesSync(chatId: String, date: Date, limit: Int): List<MessageModel>

    fun getLocalMessagesSync(chatId: String, date: Date, limit: Int, useDate: Boolean): List<MessageModel>

    @Throws(QBResponseException::class)
    fun getRemoteMessagesSync(dialog: QBChatDialog, limit: Int, skip: Int): List<MessageModel>


    fun saveMessageSync(message: MessageModel)

    fun getMessage(id: String): Observable<MessageModel>

    fun getMessages(chatId: String, date: Date, limit: Int): Single<List<MessageModel>>

    fun saveMessage(message: MessageModel): Single<MessageModel>

    fun updateMessages(dialog: QBChatDialog, date: Date, limit: Int): Observable<MessageModel>

    fun getAllPendingMessages(): Single<List<MessageModel>>

    fun getAllPendingMessagesSync(): List<MessageModel>

    /**
     * Takes models, while deleteMessagesByIds takes raw ids; both yield a list of id strings.
     */
    fun deleteMessages(messages: List<MessageModel>): Single<List<String>>

    fun deleteMessagesByIds(messageIds: List<String>): Single<List<String>>

    fun createDocumentInfo(file: File): Single<DocumentInfo>

    fun createBitmapFromImage(file: File, width: Int, height: Int): Single<File>

    fun createBitmapFromVideo(file: File): Single<File>
}
