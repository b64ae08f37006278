package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

/**
 * Data class that represents post returned by detail response
 */
data class LentPostDetailModel(
        val id: Int,
        val body: String,
        val hashtags: List<LentTagModel>,
        val likes: Int,
        val dislikes: Int,
        val comments: Int,
        @SerializedName("preview_file") val previewFile: LentAttachmentModel?,
        val files: List<LentAttachmentModel>?
)
