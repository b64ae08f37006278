/*
 * Wraps a stored video message and exposes its display data as computed properties. Status and URL
 * come from the first attachment model, while preview path and size come from the JSON in
 * systemInfo. Nothing is cached, so every access reads the entity again, and every
 * systemInfo-based property builds a Gson instance and parses the JSON again.
 */
package com.syrera.habar.chat.adapter

import android.util.Log

import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.utils.StringUtils

class ChatVideoMessageViewModel(
        override var isSelected: Boolean,
        override val message: MessageModelEntity
) : ChatMessageViewModel(isSelected, message) {

    val attachStatus: MessageStatus get() {
        // With no attachment, the status code falls back to PENDING's code before
        // MessageStatus.from maps it to a status.
        val status = message.attachmentModels.firstOrNull()?.status ?: MessageStatus.PENDING.code
        return MessageStatus.from(status)
    }

    val previewPath: String get() {
        val attach = message.systemInfo?.let { parseSystemInfo(it) }
        // This expects systemInfo to parse to a VideoAttachment. A null previewUrl becomes an
        // empty string.
        return (attach as VideoAttachment).previewUrl ?: ""
    }

    val url: String get() {
        // This is an empty string when there is no attachment or when its url is null.
        return message.attachmentModels.firstOrNull()?.url ?: ""
    }

    val sizeAsStr: String get() {
        val attach = message.systemInfo?.let { parseSystemInfo(it) }
        val size = (attach as VideoAttachment).size
        // This uses the same parsed size as the size property, formatted by
        // StringUtils.createSizeString.
        return StringUtils.createSizeString(size)
    }

    val size: Int get() {
        val attach = message.systemInfo?.let { parseSystemInfo(it) }
        return (attach as VideoAttachment).size
    }

    val analyticsSizeStr: String get() {
        val attach = message.systemInfo?.let { parseSystemInfo(it) }
        val size = (attach as VideoAttachment).size
        // This is computed exactly like sizeAsStr.
        return StringUtils.createSizeString(size)
    }

    // Parses the message's system info JSON; returns null when parsing fails
    private fun parseSystemInfo(systemInfo: String): ChatMessageType? {
        var result: ChatMessageType? = null
        try {
            // Only fields marked with Gson's @Expose annotation are read, and ChatMessageType
            // values are built by ChatMessageTypeDeserializer.
            result = GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            Log.e("json -> toObject", systemInfo, e)
        }
        return result
    }
}
