/*
 * Describes one attachment of a news item, tied to it by news_id, with type the only string that
 * cannot be null.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LentAttachmentModel(
    val id: Int,
    @SerializedName("news_id") val newsId: Int,
    val title: String?,
    val url: String?,
    @SerializedName("thumbnail_url") val thumbnail: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val type: String
)
