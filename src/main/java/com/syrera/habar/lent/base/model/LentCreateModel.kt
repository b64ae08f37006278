package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

/**
 * Data class that represents creation request model
 */
data class LentCreateModel(val title: String,
                           val body: String,
                           @SerializedName("preview_text") val previewText: String?,
                           @SerializedName("file_ids") val fileIds: Set<Int>,
                           @SerializedName("preview_file_id") val previewFileId: Int?,
                           val tagnames: List<String>)
