/*
 * Snapshot of a replied-to message inside AnswerMessage; type is a raw string, not a MessageType,
 * and text, previewUrl and stickerId may be null.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class MessageForReply(
        @SerializedName("id")
        val id: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("sender_id")
        val senderId: String,
        @SerializedName("text")
        val text: String?,
        @SerializedName("url")
        val previewUrl: String?,
        @SerializedName("sticker_id")
        val stickerId: Int?
)
