/*
 * Reads and writes chat messages and their attachments in the app's local database, reached
 * through HabarApp's data store on every call. Queries filter by chat id, message id or pending
 * status and sort by message date: ascending for forward reads, descending for paging back into
 * history. Methods that return a plain list or model run the query on the calling thread. get and
 * getAllPendingMessages also run their query at once and only wrap the finished list in a Single,
 * while getById and deleteMessages defer the work until subscription through fromCallable.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.AttachmentModelEntity
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.converters.MessageConverter
import com.quickblox.chat.model.QBChatMessage
import rx.Single
import java.util.Date

class LocalMessageStorage {

    /**
     * Full history of one chat, oldest first, with no limit applied.
     */
    fun getAll(chatId: String): MutableList<MessageModel> = HabarApp.getInstance().data.select(MessageModel::class.java)
            .where(MessageModelEntity.CHAT_ID.eq(chatId))
            .orderBy(MessageModelEntity.DATE.asc())
            .get()
            .toList()

    /**
     * Forward page: up to limit messages strictly newer than lastDate, oldest first, so a message
     * dated exactly lastDate is not returned again.
     */
    fun get(chatId: String, lastDate: Date, limit: Int): Single<List<MessageModel>> {
        return Single.just(HabarApp.getInstance().data.select(MessageModel::class.java)
                .where(MessageModelEntity.CHAT_ID.eq(chatId)
                        .and(MessageModelEntity.DATE.gt(lastDate)))
                .orderBy(MessageModelEntity.DATE.asc())
                .limit(limit)
                .get()
                .toList())
    }

    /**
     * Backward page, newest first. With useDate it holds up to limit messages strictly older than
     * startDate; without it startDate is ignored and the newest limit messages of the chat are
     * returned.
     */
    fun getSync(chatId: String, startDate: Date, limit: Int, useDate: Boolean): MutableList<MessageModel> {
        if (useDate) {
            val sql = HabarApp.getInstance().data.select(MessageModel::class.java)
                    .where(MessageModelEntity.CHAT_ID.eq(chatId)
                            .and(MessageModelEntity.DATE.lt(startDate)))
                    .orderBy(MessageModelEntity.DATE.desc())
                    .limit(limit)
            return sql.get().toList()
        }

        val sql = HabarApp.getInstance().data.select(MessageModel::class.java)
                .where(MessageModelEntity.CHAT_ID.eq(chatId))
                .orderBy(MessageModelEntity.DATE.desc())
                .limit(limit)
        return sql.get().toList()
    }

    // All messages from startDate on, followed by up to `limit` older ones
    fun getSyncByDate(chatId: String, startDate: Date, limit: Int): List<MessageModel> {
        val sql = HabarApp.getInstance().data.select(MessageModel::class.java)
                .where(MessageModelEntity.CHAT_ID.eq(chatId)
                        .and(MessageModelEntity.DATE.gte(startDate)))
                .orderBy(MessageModelEntity.DATE.desc())

        val messages = sql.get().toList()

        // Both parts are sorted newest first, and the boundary is split by gte and lt, so the
        // joined list stays in descending order with no message in both parts. For example,
        // messages at 9, 10, 11 and 12 with startDate 10 and limit 1 give 12, 11, 10, 9.
        return messages + getSync(chatId, startDate, limit, true)
    }

    fun getById(id: String): Single<MessageModel> {
        return Single.fromCallable {
            HabarApp.getInstance().data.select(MessageModel::class.java)
                    .where(MessageModelEntity.ID.eq(id))
                    .get()
                    .first()
        }
    }

    fun getByIdSync(id: String): MessageModel {
        return HabarApp.getInstance().data.select(MessageModel::class.java)
                .where(MessageModelEntity.ID.eq(id))
                .get()
                .first()
    }

    fun getAllPendingMessagesSync(): MutableList<MessageModel> = HabarApp.getInstance().data.select(MessageModel::class.java)
            .where(MessageModelEntity.STATUS.eq(MessageStatus.PENDING.code))
            .orderBy(MessageModelEntity.DATE.asc())
            .get()
            .toList()

    fun getAllPendingMessages(): Single<List<MessageModel>> {
        return Single.just(HabarApp.getInstance().data.select(MessageModel::class.java)
                .where(MessageModelEntity.STATUS.eq(MessageStatus.PENDING.code))
                .orderBy(MessageModelEntity.DATE.asc())
                .get()
                .toList())
    }

    /**
     * Blocks until the message upsert finishes, then writes only the first attachment, if there is
     * one; any further attachments in the list are not written here.
     */
    fun save(message: MessageModel): MessageModel {
        HabarApp.getInstance().data.upsert(message).toBlocking().value()
        val attachment = message.attachmentModels.firstOrNull()
        if (attachment != null) {
            HabarApp.getInstance().data.upsert(attachment).toBlocking().value()
        }
        return message
    }

    fun saveAttach(attach: AttachmentModel): AttachmentModel {
        HabarApp.getInstance().data.upsert(attach).toBlocking().value()
        return attach
    }

    fun saveMessages(qbChatMessages: List<QBChatMessage>): Single<MutableList<MessageModel>> {
        // The converted batch is upserted in one call, and the map copies the returned iterable
        // into a mutable list.
        return HabarApp.getInstance().data.upsert(MessageConverter.fromQbChatMessageToMessageModel(qbChatMessages))
                .map { messages ->
                    val models: MutableList<MessageModel> = mutableListOf()
                    messages.forEach { models.add(it) }
                    models
                }
    }

    fun deleteMessages(messageIds: List<String>): Single<List<String>> {
        return Single.fromCallable {
            HabarApp.getInstance().data.delete(MessageModel::class.java)
                    .where(MessageModelEntity.ID.`in`(messageIds))
                    .get()
                    .value()

            // The Single yields the ids that were requested, not a count of the rows the delete
            // removed.
            messageIds
        }
    }

    /**
     * Runs the delete at once and blocks until it completes.
     */
    fun deleteAttach(attachId: String) {
        HabarApp.getInstance().data.delete(AttachmentModel::class.java)
                .where(AttachmentModelEntity.ID.eq(attachId))
                .get()
                .value()
    }
}
