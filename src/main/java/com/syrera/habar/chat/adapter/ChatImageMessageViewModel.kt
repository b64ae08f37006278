/*
 * Provides display values for image messages in the same way as for documents. The status and URL
 * come from the first attachment model. The caption, preview and size come from system-info JSON,
 * which is parsed again on each getter call and cast to ImageAttachment. A getter returns an empty
 * string when the parse or cast fails. size always returns empty, while analyticsSizeStr returns
 * the formatted size with no separator.
 */
package com.syrera.habar.chat.adapter

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.utils.StringUtils

class ChatImageMessageViewModel(
    override var isSelected: Boolean,
    override val message: MessageModelEntity
) : ChatMessageViewModel(isSelected, message) {

    /**
     * With no attachment, the status defaults to the PENDING code.
     */
    val attachStatus: MessageStatus
        get() {
            var messageStatus: MessageStatus
            message.attachmentModels.let {
                it.firstOrNull().let { firstAttachment ->
                    messageStatus = MessageStatus.from((firstAttachment?.status ?: MessageStatus.PENDING.code))
                }
            }
            return messageStatus
        }
    val text: String
        get() = (parseSystemInfo() as? ImageAttachment)?.text ?: ""
    val previewPath: String
        get() = (parseSystemInfo() as? ImageAttachment)?.previewUrl ?: ""
    val url: String
        get() {
            var att = ""
            message.attachmentModels.let {
                it.firstOrNull().let { firstAttachment ->
                    att = firstAttachment?.url ?: ""
                }
            }
            return att
        }
    /**
     * Always empty; the formatted size is available through analyticsSizeStr instead.
     */
    val size: String
        get() = ""
    val analyticsSizeStr: String
        get() = (parseSystemInfo() as? ImageAttachment)?.let { StringUtils.createSizeString(it.size) } ?: ""

    // Parses the message's system info JSON; null when absent or unparsable
    private fun parseSystemInfo(): ChatMessageType? {
        val systemInfo = message.systemInfo ?: return null
        return try {
            GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer()).create()
                .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            // The failure is logged with the raw JSON as the message, and the calling getter then
            // gets null, which becomes an empty string.
            Log.e("json -> toObject", systemInfo, e)
            null
        }
    }
}
