/*
 * Wraps a stored chat message as a sound item and computes each value again on every read. Status,
 * local path and url come from the first attachment model. Duration, histogram and size come from
 * parsing the message's system info JSON on each access. When that JSON is absent, malformed or
 * not a SoundAttachment, they fall back to an empty string, an empty list or zero.
 */
package com.syrera.habar.chat.adapter

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.SoundAttachment
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.utils.StringUtils

class ChatSoundMessageViewModel(override var isSelected: Boolean, override val message: MessageModelEntity)
    : ChatMessageViewModel(isSelected, message) {

    /**
     * With no attachment, the status is built from PENDING's code rather than failing.
     */
    val attachStatus: MessageStatus
        get() = MessageStatus.from(message.attachmentModels.firstOrNull()?.status ?: MessageStatus.PENDING.code)

    val duration: String
        get() = (parseSystemInfo() as? SoundAttachment)
                ?.let { String.format("%02d:%02d", it.duration.toInt() / 60, it.duration.toInt() % 60) } ?: ""

    val histogram: List<Float>
        get() = (parseSystemInfo() as? SoundAttachment)?.histogram ?: emptyList()

    val path: String get() = message.attachmentModels.firstOrNull()?.localPath ?: ""

    val url: String
        get() = message.attachmentModels.firstOrNull()?.url ?: ""

    val size: Int
        get() = (parseSystemInfo() as? SoundAttachment)?.size ?: 0

    val analyticsSizeStr: String get() = StringUtils.createSizeString(size)

    // Parses the message's system info JSON; returns null when absent or malformed.
    private fun parseSystemInfo(): ChatMessageType? {
        val systemInfo = message.systemInfo ?: return null
        return try {
            // Only Expose-annotated fields are read, and ChatMessageType is built through the
            // registered deserializer, so callers cast the result to the subtype they need.
            GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            Log.e("json -> toObject", systemInfo, e)
            null
        }
    }
}
