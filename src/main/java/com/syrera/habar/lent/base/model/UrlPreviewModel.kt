/*
 * Holds a title and text with an optional image URL for a link preview.
 */
package com.syrera.habar.lent.base.model

data class UrlPreviewModel(val title: String, val text: String, val imgUrl: String?)
