/*
 * Builds the ChatMessageType subclass named by a payload's type field, or a plain TEXT message
 * when there is no type. The type string is upper-cased and matched to a MessageType value, then a
 * new Gson instance, built on every call, parses the whole object into the matching class.
 */
package com.syrera.habar.base.models

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.util.Locale

class ChatMessageTypeDeserializer : JsonDeserializer<ChatMessageType> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ChatMessageType {
        // A null json or a missing type field skips straight to the TEXT result below.
        val typeRaw = json?.asJsonObject?.get("type")?.asString
        typeRaw?.let {
            // This inner Gson does not register this deserializer, so subclasses are parsed field
            // by field without coming back here; it reads primitive boolean fields through
            // BooleanTypeDeserializer and matches type names case-insensitively, giving null when
            // none match.
            val gson = GsonBuilder()
                    .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeDeserializer())
                    .registerTypeAdapter(MessageType::class.java, JsonDeserializer<MessageType> { e, _, _ ->
                        MessageType.values().firstOrNull { it.name.equals(e.asString, ignoreCase = true) }
                    })
                    .create()
            // E.g. "image_attachment" becomes IMAGE_ATTACHMENT and yields ImageAttachment; a name
            // outside MessageType makes valueOf throw IllegalArgumentException, and TEXT falls to
            // else.
            return when (MessageType.valueOf(typeRaw.toUpperCase(Locale.ROOT))) {
                MessageType.CALL -> gson.fromJson(json, CallMessage::class.java)
                MessageType.IMAGE_ATTACHMENT -> gson.fromJson(json, ImageAttachment::class.java)
                MessageType.VIDEO_ATTACHMENT -> gson.fromJson(json, VideoAttachment::class.java)
                MessageType.SOUND_ATTACHMENT -> gson.fromJson(json, SoundAttachment::class.java)
                MessageType.POST_CARD -> gson.fromJson(json, PostCardAttachment::class.java)
                MessageType.STICKER -> gson.fromJson(json, StickerAttachment::class.java)
                MessageType.ANSWER -> gson.fromJson(json, AnswerMessage::class.java)
                MessageType.LOCATION -> gson.fromJson(json, LocationMessage::class.java)
                MessageType.LOCATION_RIGHT -> gson.fromJson(json, LocationRightMessage::class.java)
                MessageType.DOCUMENT_ATTACHMENT -> gson.fromJson(json, DocumentAttachment::class.java)
                else -> ChatMessageType(MessageType.TEXT)
            }
        }

        return ChatMessageType(MessageType.TEXT)
    }

}
