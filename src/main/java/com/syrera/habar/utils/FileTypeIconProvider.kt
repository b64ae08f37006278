/*
 * Maps a file name to a drawable resource or a short uppercase label using the text after its last
 * dot, lowercased. Both functions extract that suffix the same way and match it against a fixed
 * set of extensions, where several extensions share one result (aac, mp3 and wav all give audio,
 * for example). They hold no state and can be called in any order.
 */
package com.syrera.habar.utils

import com.syrera.habar.R

object FileTypeIconProvider {
    fun getIconResourceByFileName(fileName: String): Int {
        if (fileName.isEmpty())
            return R.drawable.ic_document_type_unknown

        // The suffix is everything after the last '.', lowercased: "Photo.JPG" gives "jpg" and
        // "a.tar.gz" gives "gz". A name with no dot, or one ending in a dot, yields "", which
        // falls to the unknown icon.
        val suffix = if (fileName.lastIndexOf(".")==-1) "" else fileName.substring(fileName.lastIndexOf(".")).removePrefix(".").toLowerCase()
        return when(suffix) {
            "aac" -> R.drawable.ic_document_type_audio
            "avi" -> R.drawable.ic_document_type_video
            "doc" -> R.drawable.ic_document_type_doc
            "docx" -> R.drawable.ic_document_type_doc
            "jpg" -> R.drawable.ic_document_type_jpg
            "m4a" -> R.drawable.ic_document_type_audio
            "m4v" -> R.drawable.ic_document_type_video
            "mov" -> R.drawable.ic_document_type_video
            "mp3" -> R.drawable.ic_document_type_audio
            "mp4" -> R.drawable.ic_document_type_video
            "oog" -> R.drawable.ic_document_type_audio
            "pdf" -> R.drawable.ic_document_type_pdf
            "png" -> R.drawable.ic_document_type_png
            "txt" -> R.drawable.ic_document_type_txt
            "wav" -> R.drawable.ic_document_type_audio
            "wma" -> R.drawable.ic_document_type_audio
            "xls" -> R.drawable.ic_document_type_xls
            "opus" -> R.drawable.ic_document_type_audio
            "xlsx" -> R.drawable.ic_document_type_xls
            "zip" -> R.drawable.ic_document_type_zip
            else -> R.drawable.ic_document_type_unknown
        }
    }

    /**
     * Returns "" for an empty name or a missing suffix and a category label for known extensions.
     * Any other suffix comes back uppercased, so "notes.rtf" gives "RTF".
     */
    fun getShortTypeNameByFileName(fileName: String): String {
        if (fileName.isEmpty())
            return ""

        val suffix = if (fileName.lastIndexOf(".")==-1) "" else fileName.substring(fileName.lastIndexOf(".")).removePrefix(".").toLowerCase()
        return when(suffix) {
            "" -> ""
            "aac" -> "AUDIO"
            "avi" -> "VIDEO"
            "doc" -> "DOC"
            "docx" -> "DOC"
            "jpg" -> "JPG"
            "m4a" -> "AUDIO"
            "m4v" -> "VIDEO"
            "mov" -> "VIDEO"
            "mp3" -> "AUDIO"
            "mp4" -> "VIDEO"
            "oog" -> "AUDIO"
            "pdf" -> "PDF"
            "png" -> "PNG"
            "txt" -> "TEXT"
            "wav" -> "AUDIO"
            "wma" -> "AUDIO"
            "xls" -> "EXCEL"
            "opus" -> "AUDIO"
            "xlsx" -> "EXCEL"
            "zip" -> "ZIP"
            else -> suffix.toUpperCase()
        }
    }

}
