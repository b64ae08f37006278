/*
 * Audio payload with duration, a float histogram, an optional url and size; the histogram and url
 * defaults apply when it is built directly in Kotlin.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class SoundAttachment(
        @SerializedName("duration")
        val duration: Float,
        @SerializedName("histogram")
        val histogram: List<Float> = emptyList(),
        @SerializedName("url")
        val url: String? = null,
        @SerializedName("size")
        val size: Int
) : ChatMessageType(MessageType.SOUND_ATTACHMENT)
