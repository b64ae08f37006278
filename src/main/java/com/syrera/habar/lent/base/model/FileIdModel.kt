/*
 * Wraps a single file id under the JSON key file_id.
 */
package com.syrera.habar.lent.base.model

import com.google.gson.annotations.SerializedName

data class FileIdModel(
    @SerializedName("file_id") val fileId: Int
)
