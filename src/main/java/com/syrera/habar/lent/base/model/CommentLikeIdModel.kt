/*
 * Wraps a single comment-like id under the JSON key comment_like_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class CommentLikeIdModel(
    @SerializedName("comment_like_id") val commentLikeId: Int
)
