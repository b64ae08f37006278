/*
 * Wraps a stored message entity with a mutable selection flag for the chat list. The wrapper
 * decodes the entity's raw type and status codes into enums on each read. Its companion maps a
 * type code to a fixed Russian label for analytics.
 */
package com.syrera.habar.chat.adapter

import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.MessageModelEntity

/**
 * Both the class and its properties are open, so subclasses may override them.
 */
open class ChatMessageViewModel(
        open var isSelected: Boolean,
        open val message: MessageModelEntity
) {
    /**
     * It is recomputed on every access, so it always reflects the entity's current type code.
     */
    val messageType: MessageType
        get() = MessageType.from(message.type)
    val messageStatus: MessageStatus
        get() = MessageStatus.from(message.status)

    companion object {
        // The label for MessageType.TEXT.code is "Текстовое". Any code not listed, including
        // LOCATION_RIGHT's, falls through to the else label.
        fun getAnalyticsNameByType(type: Int): String {
            return when (type) {
                MessageType.TEXT.code -> "Текстовое"
                MessageType.IMAGE_ATTACHMENT.code -> "Фото"
                MessageType.VIDEO_ATTACHMENT.code -> "Видео"
                MessageType.SOUND_ATTACHMENT.code -> "Аудио"
                MessageType.LOCATION.code -> "Местоположение"
                MessageType.STICKER.code -> "Стикер"
                MessageType.POST_CARD.code -> "Открытка"
                MessageType.ANSWER.code -> "Ответ"
                MessageType.CALL.code -> "Звонок"
                MessageType.DOCUMENT_ATTACHMENT.code -> "Документ"
                else -> "Системное"
            }
        }
    }
}
