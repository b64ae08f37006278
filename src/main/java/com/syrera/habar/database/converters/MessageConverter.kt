/*
 * Maps chat messages between the QuickBlox QBChatMessage form and the app's stored MessageModel,
 * in both directions. Reading turns second-based timestamps into dates, copies receipt lists and
 * attachments, and takes the message type from a JSON system-info property, with plain text as the
 * fallback. Writing reverses the field mapping and adds the properties the outgoing message
 * carries.
 */
package com.syrera.habar.database.converters

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.AttachmentModelEntity
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.extensions.getLastUserUpdate
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatMessage
import java.util.Date

object MessageConverter {

    /**
     * Uses the default withPending of false, so each model keeps the status the entity starts
     * with.
     */
    fun fromQbChatMessageToMessageModel(qbChatMessageList: List<QBChatMessage>): List<MessageModel> {
        return qbChatMessageList.map { fromQbChatMessageToMessageModel(it) }
    }

    fun fromQbChatMessageToMessageModel(qbChatMessage: QBChatMessage, withPending: Boolean = false): MessageModel {
        return MessageModelEntity().apply {
            id = qbChatMessage.id
            // QuickBlox gives seconds and Date wants milliseconds, so a dateSent of 5 becomes
            // Date(5000).
            date = Date(qbChatMessage.dateSent * 1000)
            chatId = qbChatMessage.dialogId
            senderId = qbChatMessage.senderId
            recepientId = qbChatMessage.recipientId
            // The cast gives null when the value is not a List, and the Int element type is not
            // checked at run time.
            readIds = qbChatMessage.readIds as? List<Int>
            deliveredIds = qbChatMessage.deliveredIds as? List<Int>
            text = qbChatMessage.body
            urlPostCard = qbChatMessage.getProperty("QB_PROPERTY_URL") as? String

            if (withPending) {
                status = MessageStatus.PENDING.code
            }

            // With no properties at all, systemInfo and type stay unset and the TEXT fallback
            // below applies.
            qbChatMessage.properties?.also { properties ->
                systemInfo = properties["KEY_MESSAGE_SYSTEM_INFO"] as String?
                type = systemInfo?.let { info ->
                    // Malformed system info is logged and treated as having no type
                    val chatMessageType = try {
                        // Only fields marked with Expose are read, and ChatMessageType goes
                        // through its own deserializer.
                        GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                                .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                                .create().fromJson(info, ChatMessageType::class.java)
                    } catch (e: Throwable) {
                        Log.e("json -> toObject", info, e)
                        null
                    }
                    chatMessageType?.type?.code
                }
            }

            // Covers missing properties, missing system info, a parse failure and a parsed type
            // with no code.
            if (type == null) {
                type = MessageType.TEXT.code
            }

            qbChatMessage.attachments?.forEach {
                attachmentModels.add(AttachmentModelEntity().apply {
                    id = it.id
                    name = it.name
                    type = it.type
                    url = it.url
                    // The attachment's data is kept as the preview, while the reverse conversion
                    // sends tags as data.
                    preview = it.data
                })
            }
        }
    }

    fun fromMessageModelToQbChatMessage(messageModel: MessageModel): QBChatMessage {
        return QBChatMessage().apply {
            id = messageModel.id
            // Milliseconds back to seconds, so 5999 ms gives a dateSent of 5 because integer
            // division drops the rest.
            dateSent = messageModel.date.time / 1000
            dialogId = messageModel.chatId
            senderId = messageModel.senderId
            recipientId = messageModel.recepientId
            isMarkable = true
            body = messageModel.text
            setProperty("KEY_MESSAGE_SYSTEM_INFO", messageModel.systemInfo)
            setProperty("lastUserUpdate", getLastUserUpdate())
            // QuickBlox uses this property to store the message in the dialog history on the
            // server.
            setProperty("save_to_history", "1")
            messageModel.attachmentModels.forEach {
                addAttachment(QBAttachment(it.type).apply {
                    id = it.id
                    name = it.name
                    url = it.url
                    data = it.tags
                })
            }
        }
    }

}
