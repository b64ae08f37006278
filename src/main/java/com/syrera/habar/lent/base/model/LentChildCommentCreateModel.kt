/*
 * Carries a reply to a comment, with parent and answer ids, an optional answerName, and text sent
 * under the key body.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LentChildCommentCreateModel(
    @SerializedName("parent_id") val parentId: Int,
    @SerializedName("answer_id") val answerId: Int,
    @SerializedName("answer_name") val answerName: String?,
    @SerializedName("body") val text: String
)
