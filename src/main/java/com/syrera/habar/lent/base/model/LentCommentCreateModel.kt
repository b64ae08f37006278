/*
 * Carries a new comment on a news item, with text serialized under the key body.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class LentCommentCreateModel(
    @SerializedName("news_id") val newsId: Int,
    @SerializedName("body") val text: String
)
