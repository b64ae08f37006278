/*
 * Builds new, unsent chat message entities of each kind. Each one gets a fresh object id, PENDING
 * status, the sender, the chat and the creation date. Data specific to the kind is serialized with
 * Gson into systemInfo, and every kind except text and image also copies that JSON into text
 * behind a fixed marker prefix. Media kinds add one pending attachment entity that points at local
 * files and leaves its remote url and preview empty. Answer messages also parse the replied-to
 * message's systemInfo to build a short quote of it.
 */
package com.syrera.habar.database

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syrera.habar.R
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.DocumentAttachment
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.LocationRightMessage
import com.syrera.habar.base.models.LocationRightType
import com.syrera.habar.base.models.MessageForReply
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.base.models.SoundAttachment
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.base.models.StickerAttachment
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.database.repositories.DocumentInfo
import com.syrera.habar.utils.getLocationRightMessage
import com.quickblox.chat.utils.MongoDBObjectId
import java.io.File
import java.util.Date
import java.util.UUID

object MessageFactory {

    /**
     * The only builder that leaves systemInfo unset and stores the user's text as given.
     */
    fun createTextMessage(
        dialogId: String,
        userId: Int,
        text: String
    ): MessageModel {
        return MessageModelEntity().apply {
            id = createMessageId()
            type = MessageType.TEXT.code
            status = MessageStatus.PENDING.code
            this.text = text
            senderId = userId
            chatId = dialogId
            // Date truncated to whole seconds
            date = Date(1000 * (System.currentTimeMillis() / 1000))
        }
    }

    /**
     * The caption travels only inside the ImageAttachment JSON; unlike the other attachment kinds,
     * text is left unset here.
     */
    fun createImageMessage(
        dialogId: String,
        userId: Int,
        file: File,
        thumbFile: File,
        text: String
    ): MessageModel
    {
        val messageId = createMessageId()
        return MessageModelEntity().apply {
            id = messageId
            type = MessageType.IMAGE_ATTACHMENT.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            // Size is in whole KiB by integer division, so a 1500-byte file gives 1 and anything
            // under 1024 bytes gives 0.
            systemInfo = Gson().toJson(
                ImageAttachment(
                    previewUrl = "file://" + thumbFile.path,
                    text = text,
                    size = (file.length() / 1024).toInt()
                )
            )
        }.apply {
            // The attachment records only local paths for the file and its thumbnail; url and
            // preview stay empty strings.
            attachmentModels += AttachmentModelEntity().apply {
                id = UUID.randomUUID().toString()
                status = MessageStatus.PENDING.code
                name = file.name
                type = "image"
                url = ""
                preview = ""
                localPreviewPath = thumbFile.path
                localPath = file.path
                this.userId = userId
            }
        }
    }

    /**
     * Builds a video message like the image one but without a caption; its text carries the
     * serialized attachment instead.
     */
    fun createVideoMessage(
        dialogId: String,
        userId: Int,
        file: File,
        thumbFile: File
    ): MessageModel
    {
        val messageId = createMessageId()
        return MessageModelEntity().apply {
            id = messageId
            type = MessageType.VIDEO_ATTACHMENT.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            systemInfo = Gson().toJson(
                VideoAttachment(
                    previewUrl = "file://" + thumbFile.path,
                    url = "",
                    size = (file.length() / 1024).toInt()
                )
            )
            // This must follow the systemInfo assignment inside the same apply, since it embeds
            // that JSON, giving text of the form "%KEY_MESSAGE_SYSTEM_INFO%={...}".
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }.apply {
            attachmentModels += AttachmentModelEntity().apply {
                id = UUID.randomUUID().toString()
                status = MessageStatus.PENDING.code
                name = file.name
                type = "video"
                url = ""
                preview = ""
                localPath = file.path
                localPreviewPath = thumbFile.path
                this.userId = userId
            }
        }
    }

    /**
     * A null docInfo gives a null previewUrl and countPages in the JSON and an empty
     * localPreviewPath on the attachment.
     */
    fun createDocumentMessage(
        dialogId: String,
        userId: Int,
        file: File,
        docInfo: DocumentInfo?
    ): MessageModel {
        // Null when docInfo is null or carries no preview file.
        val previewFile = docInfo?.file

        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            type = MessageType.DOCUMENT_ATTACHMENT.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            systemInfo = Gson().toJson(
                DocumentAttachment(
                    previewUrl = if (previewFile != null) "file://" + previewFile.path else null,
                    fileName = file.name,
                    size = (file.length() / 1024).toInt(),
                    countPages = docInfo?.countOfPages
                )
            )
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }.apply {
            attachmentModels += AttachmentModelEntity().apply {
                this.id = UUID.randomUUID().toString()
                status = MessageStatus.PENDING.code
                name = file.name
                type = "image"
                url = ""
                preview = ""
                localPreviewPath = previewFile?.path ?: ""
                localPath = file.path
                this.userId = userId
                // Only document attachments fill uri, built with Uri.fromFile, so it has the file
                // scheme.
                uri = Uri.fromFile(file).toString()
            }
        }
    }

    /**
     * A sticker message has no attachment entity; only the sticker's id is serialized.
     */
    fun createStickerMessage(
        dialogId: String,
        userId: Int,
        sticker: Sticker
    ): MessageModel {
        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            type = MessageType.STICKER.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            systemInfo = Gson().toJson(
                StickerAttachment(
                    sticker.id
                )
            )
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }
    }

    /**
     * Duration and histogram go into the JSON unchanged; the audio attachment has a local path but
     * no preview path.
     */
    fun createSoundMessage(
        dialogId: String,
        userId: Int,
        file: File,
        duration: Float,
        histogram: List<Float>
    ): MessageModel {
        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            type = MessageType.SOUND_ATTACHMENT.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            systemInfo = Gson().toJson(
                SoundAttachment(
                    duration = duration,
                    histogram = histogram,
                    url = "",
                    size = (file.length() / 1024).toInt()
                )
            )
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }.apply {
            attachmentModels += AttachmentModelEntity().apply {
                this.id = UUID.randomUUID().toString()
                status = MessageStatus.PENDING.code
                name = file.name
                type = "audio"
                url = ""
                preview = ""
                localPath = file.path
                this.userId = userId
            }
        }
    }

    /**
     * thumbFile serves twice: as the file-scheme url in the JSON and as the attachment's
     * localPreviewPath, while file becomes localPath.
     */
    fun createLocationMessage(
        dialogId: String,
        userId: Int,
        thumbFile: File,
        file: File,
        previewUrl: String,
        name: String?,
        latitude: Double,
        longitude: Double
    ): MessageModel {
        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            type = MessageType.LOCATION.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            // A null name gives a null signature, which Gson leaves out of the JSON under its
            // default settings.
            systemInfo = Gson().toJson(
                LocationMessage(
                    latitude = latitude,
                    longitude = longitude,
                    signature = name,
                    url = "file://" + thumbFile.path
                )
            )
            this.text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }.apply {
            attachmentModels += AttachmentModelEntity().apply {
                this.id = UUID.randomUUID().toString()
                status = MessageStatus.PENDING.code
                this.name = file.name
                type = "image"
                this.url = ""
                preview = ""
                localPreviewPath = thumbFile.path
                localPath = file.path
                this.userId = userId
            }
        }
    }

    /**
     * Builds a reply whose systemInfo holds an AnswerMessage: a summary of the original message
     * (id, type label, sender, display text, preview, sticker id) plus the new answer text.
     */
    fun createAnswerMessage(
        context: Context,
        dialogId: String,
        userId: Int,
        originalMessage: MessageModel,
        answerMessage: String
    ): MessageModel {
        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            type = MessageType.ANSWER.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
        }.apply {

            val originalSystemInfo = originalMessage.systemInfo
            // Parse the original message's system info; unparsable JSON is logged and treated as absent
            val messageType: ChatMessageType? = if (originalSystemInfo != null) {
                try {
                    // Only @Expose fields are read, and the registered ChatMessageTypeDeserializer
                    // produces the ChatMessageType value that the casts below rely on.
                    GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                        .create()
                        .fromJson(originalSystemInfo, ChatMessageType::class.java)
                } catch (e: Throwable) {
                    Log.e("json -> toObject", originalSystemInfo, e)
                    null
                }
            } else {
                null
            }

            // Defaults used when systemInfo is null, cannot be parsed, or names a type with no
            // branch below: the original's own text, label TEXT, no preview and sticker id 0.
            var messageText = originalMessage.text
            var attachmentPreview: String? = null
            var messageTypeAsString = MessageType.TEXT.name
            var stickerId = 0

            when (messageType?.type) {

                // Quoting a reply shows only that reply's answerText and labels it TEXT, so quotes
                // do not nest.
                MessageType.ANSWER -> {
                    val answer = messageType as AnswerMessage
                    messageText = answer.answerText
                    messageTypeAsString = MessageType.TEXT.name
                }

                // A sticker shows a localized label and passes the sticker id on, so the quote can
                // show the sticker itself.
                MessageType.STICKER -> {
                    val sticker = messageType as StickerAttachment
                    messageTypeAsString = MessageType.STICKER.name
                    messageText = context.getString(R.string.StickerAttachmentText)
                    stickerId = sticker.id
                }
                MessageType.SOUND_ATTACHMENT -> {
                    messageTypeAsString = MessageType.SOUND_ATTACHMENT.name
                    messageText = context.getString(R.string.AudioAttachmentText)
                }
                // The text is taken from getLocationRightMessage on the original message rather
                // than from a string resource.
                MessageType.LOCATION_RIGHT -> {
                    messageTypeAsString = MessageType.LOCATION_RIGHT.name
                    messageText = originalMessage.getLocationRightMessage()
                }

                // For images made by this factory, previewUrl is the file-scheme thumbnail path,
                // so a reply to an unsent image points at the local file.
                MessageType.IMAGE_ATTACHMENT -> {
                    val image = messageType as ImageAttachment
                    messageTypeAsString = MessageType.IMAGE_ATTACHMENT.name
                    messageText = context.getString(R.string.PictureAttachmentText)
                    attachmentPreview = image.previewUrl
                }
                MessageType.VIDEO_ATTACHMENT -> {
                    val video = messageType as VideoAttachment
                    messageTypeAsString = MessageType.VIDEO_ATTACHMENT.name
                    messageText = context.getString(R.string.VideoAttachmentText)
                    attachmentPreview = video.previewUrl
                }
                // Postcards use their url as the preview.
                MessageType.POST_CARD -> {
                    val postcard = messageType as PostCardAttachment
                    messageTypeAsString = MessageType.POST_CARD.name
                    messageText = context.getString(R.string.PostcardAttachmentText)
                    attachmentPreview = postcard.url
                }
                MessageType.LOCATION -> {
                    val location = messageType as LocationMessage
                    messageTypeAsString = MessageType.LOCATION.name
                    messageText = context.getString(R.string.LocationMessageText)
                    attachmentPreview = location.url
                }
                // Documents get only a localized title, with no preview, even when the original
                // JSON had one.
                MessageType.DOCUMENT_ATTACHMENT -> {
                    messageTypeAsString = MessageType.DOCUMENT_ATTACHMENT.name
                    messageText = context.getString(R.string.DocumentTitle)
                }
                else -> {
                }
            }

            // senderId is converted to Int and then to a decimal string, so a sender of 42 is
            // written as "42".
            systemInfo = Gson().toJson(
                AnswerMessage(
                    firstMessage = MessageForReply(
                        id = originalMessage.id,
                        type = messageTypeAsString,
                        senderId = originalMessage.senderId.toInt().toString(),
                        text = messageText,
                        previewUrl = attachmentPreview,
                        stickerId = stickerId
                    ),
                    answerText = answerMessage
                )
            )

            // As with the other kinds, the text carries the marker followed by the full answer
            // JSON.
            this.text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }
    }

    /**
     * Location-right messages start unanswered. endTime may be null.
     */
    fun createLocationRightMessage(
        dialogId: String,
        userId: Int,
        type: LocationRightType,
        endTime: Date?
    ): MessageModel {

        // The requested permission type and the optional end time are stored only in the JSON;
        // there is no attachment.
        val id = createMessageId()
        return MessageModelEntity().apply {
            this.id = id
            this.type = MessageType.LOCATION_RIGHT.code
            status = MessageStatus.PENDING.code
            this.senderId = userId
            chatId = dialogId
            date = Date()
            systemInfo = Gson().toJson(
                LocationRightMessage(
                    allow = type,
                    endTime = endTime
                )
            )
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
        }
    }

    /**
     * Ids are MongoDB-style ObjectId hex strings made on the device, so a message has its id
     * before it is sent, while attachments use random UUIDs instead.
     */
    private fun createMessageId() = MongoDBObjectId.get().toString()
}
