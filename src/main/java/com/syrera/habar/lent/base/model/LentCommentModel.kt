/*
 * Describes one comment as read from JSON, with its like count, whether the user liked it, and a
 * deletion flag; childs holds comments of this same type, so replies nest into a tree of any
 * depth.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LentCommentModel(
    val id: Int,
    val body: String,
    @SerializedName("user_id") val userId: Int,
    @SerializedName("news_id") val newsId: Int?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("parent_id") val parentId: Int?,
    @SerializedName("answer_id") val answerId: Int?,
    @SerializedName("answer_name") val answerName: String?,
    @SerializedName("childs_count") val countChilds: Int?,
    val childs: List<LentCommentModel>? = null,
    val deleted: Boolean = false,
    val likes: Int,
    @SerializedName("my_like") val isLiked: Boolean = false
)
