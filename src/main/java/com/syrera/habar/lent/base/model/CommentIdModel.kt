/*
 * Wraps a single comment id under the JSON key comment_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class CommentIdModel(
    @SerializedName("comment_id") val commentId: Int
)
