/*
 * Holds an attachment being created, pairing an optional local file with its thumbnail and type.
 */
package com.syrera.habar.lent.base.viewmodel

import java.io.File

data class LentCreatedAttachmentViewModel(
    val id: Int,
    val file: File?,
    val thumbnail: String?,
    val type: String
)
