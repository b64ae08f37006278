/*
 * Holds one complaint for the server; Gson writes each field under its annotated key, and note
 * under its own name.
 */
package com.syrera.habar.lent.report.model

import com.google.gson.annotations.SerializedName

data class ReportModel (
        @SerializedName("news_id") val idPost: Int?,
        @SerializedName("comment_id") val idComment: Int?,

        @SerializedName("violator_id") val idViolator: Int,

        @SerializedName("complaint_type_id") val idReason: Int,

        val note: String?
)
