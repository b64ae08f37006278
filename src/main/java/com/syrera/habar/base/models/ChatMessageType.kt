/*
 * Base of every chat payload; type tells the deserializer which subclass to build.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class ChatMessageType(
        @SerializedName("type")
        val type: MessageType
)
