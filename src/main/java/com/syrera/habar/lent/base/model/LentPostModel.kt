/*
 * Holds one post mapped by Gson from JSON, with each snake_case key bound to a camelCase property
 * through @SerializedName.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson skips this constructor and the empty-string defaults
 * of createdAt and updatedAt apply only when Kotlin code builds the object.
 */
data class LentPostModel(
        val id: Int,
        val title: String,
        @SerializedName("user_id") val userId: Int,
        @SerializedName("created_at") val createdAt: String = "",
        @SerializedName("updated_at") val updatedAt: String = "",
        @SerializedName("preview_text") val previewText: String?,
        @SerializedName("preview_file") val preview: LentAttachmentModel?,
        val files: List<LentAttachmentModel>?,
        val reposts: Int,
        val likes: Int,
        val dislikes: Int,
        val comments: Int,
        val body: String?,
        @SerializedName("my_like") val isLiked: Boolean?
)
