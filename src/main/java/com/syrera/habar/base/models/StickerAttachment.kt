/*
 * Sticker payload identified by its numeric id, tagged as STICKER.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class StickerAttachment(
        @SerializedName("id")
        val id: Int
) : ChatMessageType(MessageType.STICKER)
