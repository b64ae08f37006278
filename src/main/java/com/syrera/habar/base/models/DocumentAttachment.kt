/*
 * Document payload holding an optional preview url, the file name, size and an optional page
 * count; its JSON keys are camelCase, not snake_case.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class DocumentAttachment(
        @SerializedName("url")
        val previewUrl: String?,
        @SerializedName("fileName")
        val fileName: String,
        @SerializedName("size")
        val size: Int,
        @SerializedName("countPages")
        val countPages: Int?
) : ChatMessageType(MessageType.DOCUMENT_ATTACHMENT)
