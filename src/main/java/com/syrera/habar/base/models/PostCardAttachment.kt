/*
 * Postcard payload whose url and text are both declared non-null, tagged as POST_CARD.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class PostCardAttachment(
        @SerializedName("url")
        val url: String,
        @SerializedName("text")
        val text: String
) : ChatMessageType(MessageType.POST_CARD)
