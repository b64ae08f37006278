/*
 * Image payload: the url key fills previewUrl and the signature key fills text, alongside size.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class ImageAttachment(
        @SerializedName("url")
        val previewUrl: String?,
        @SerializedName("signature")
        val text: String?,
        @SerializedName("size")
        val size: Int
) : ChatMessageType(MessageType.IMAGE_ATTACHMENT)
