/*
 * Video payload: the url key fills previewUrl, while the video key fills url, alongside size.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class VideoAttachment(
        @SerializedName("url")
        val previewUrl: String?,
        @SerializedName("video")
        val url: String?,
        @SerializedName("size")
        val size: Int
) : ChatMessageType(MessageType.VIDEO_ATTACHMENT)
