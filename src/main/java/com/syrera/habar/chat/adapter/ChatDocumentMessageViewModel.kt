/*
 * Provides display values for a chat message that carries a document. It reads two sources on the
 * wrapped entity. The first attachment model gives the upload status and URL. The system-info JSON
 * gives the name, size, preview and page count. Each JSON-backed getter calls parseSystemInfo
 * again and casts the result to DocumentAttachment. If the info is absent, unparsable or not a
 * document, the getter returns an empty string. Size and page count end with a " ·" separator so
 * they can be joined in one line.
 */
package com.syrera.habar.chat.adapter

import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.DocumentAttachment
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.utils.FileTypeIconProvider
import com.syrera.habar.utils.StringUtils

class ChatDocumentMessageViewModel(
    override var isSelected: Boolean,
    override val message: MessageModelEntity
) : ChatMessageViewModel(isSelected, message) {

    /**
     * Only the first attachment is read; if the list is empty, the status falls back to the
     * PENDING code, so a message with no attachments reports as pending.
     */
    val attachStatus: MessageStatus
        get() {
            var messageStatus: MessageStatus
            message.attachmentModels.let {

                it.firstOrNull().let { firstAttachment ->
                    messageStatus = MessageStatus.from(firstAttachment?.status ?: MessageStatus.PENDING.code)
                }

            }

            return messageStatus
        }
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
    val previewPath: String
        get() = (parseSystemInfo() as? DocumentAttachment)?.previewUrl ?: ""
    val size: String
        get() = (parseSystemInfo() as? DocumentAttachment)?.let { StringUtils.createSizeString(it.size) + " \u00b7" } ?: ""
    val documentName: String
        get() = (parseSystemInfo() as? DocumentAttachment)?.fileName ?: ""
    val countOfPages: String
        get() {
            val d = parseSystemInfo() as? DocumentAttachment ?: return ""
            // Page count is optional; when it is null, the whole segment is left out, including
            // suffix and separator. For example, 12 pages gives "12 " plus the localized suffix
            // plus " ·".
            if (d.countPages != null)
                return "${d.countPages} " + HabarApp.getInstance()
                    .getString(R.string.DocumentCountOfPagesSuffix) + " \u00b7"
            return ""
        }
    val format: String
        get() {
            val type = parseSystemInfo() as? DocumentAttachment ?: return ""
            return FileTypeIconProvider.getShortTypeNameByFileName(type.fileName)
        }

    // Parses the message's system info JSON; null when absent or unparsable
    private fun parseSystemInfo(): ChatMessageType? {
        val systemInfo = message.systemInfo ?: return null
        return try {
            // A new Gson is built on every call; fields without the Expose annotation are skipped,
            // and ChatMessageType is read through the custom deserializer.
            GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer()).create()
                .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            Log.e("json -> toObject", systemInfo, e)
            null
        }
    }
}
