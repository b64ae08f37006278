/*
 * Wraps a stored chat message that replies to an earlier message and exposes the quoted message's
 * fields for display. The message's systemInfo JSON is parsed once at construction. When that
 * parse fails or yields something other than an AnswerMessage, every getter falls back to an empty
 * string, zero or TEXT.
 */
package com.syrera.habar.chat.adapter

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.MessageModelEntity

class ChatAnswerMessageViewModel(isSelected: Boolean,
                                 override val message: MessageModelEntity,
                                 val firstMessageSenderName: String) :
        ChatMessageViewModel(isSelected, message) {

    override var isSelected: Boolean = isSelected

    private var attach: AttachmentModel? = message.attachmentModels.firstOrNull()
    /**
     * Gson with the custom deserializer yields some ChatMessageType subtype, and the trailing as?
     * cast turns any subtype other than AnswerMessage into null.
     */
    private var extraInfo: AnswerMessage? = message.systemInfo?.let { systemInfo ->
        try {
            // Only fields marked with @Expose are filled, so unannotated fields in the model stay
            // at their defaults.
            GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            Log.e("json -> toObject", systemInfo, e)
            null
        }
    } as? AnswerMessage

    val firstMessage get() = extraInfo?.firstMessage?.text ?: ""

    /**
     * A missing type becomes an empty string, which getMessageTypeByString maps to TEXT.
     */
    val firstMessageType get() = getMessageTypeByString(extraInfo?.firstMessage?.type ?: "")

    val previewUrl: String get() = extraInfo?.firstMessage?.previewUrl ?: ""

    val stickerId: Int get() = extraInfo?.firstMessage?.stickerId ?: 0

    val answerMessage: String get() = extraInfo?.answerText ?: ""

    /**
     * Any string not listed here, such as "CALL" or a lowercase "sticker", is treated as TEXT.
     */
    private fun getMessageTypeByString(typeStr: String) = when (typeStr) {
        "LOCATION" -> MessageType.LOCATION
        "STICKER" -> MessageType.STICKER
        "IMAGE_ATTACHMENT" -> MessageType.IMAGE_ATTACHMENT
        "VIDEO_ATTACHMENT" -> MessageType.VIDEO_ATTACHMENT
        "POST_CARD" -> MessageType.POST_CARD
        "SOUND_ATTACHMENT" -> MessageType.SOUND_ATTACHMENT
        else -> MessageType.TEXT
    }
}
