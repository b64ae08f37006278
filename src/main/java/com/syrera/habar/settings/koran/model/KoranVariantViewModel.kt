/*
 * Immutable view form of a Koran variant with its size and loaded flag. isExpanded defaults to
 * false, and like the other fields it changes only through a data-class copy.
 */
package com.syrera.habar.settings.koran.model

/**
 * Класс отображения варианта Корана
 */
data class KoranVariantViewModel(
        val id: Int,
        val type: String,
        val name: String,
        val subname: String?,
        val href: String,
        val image: String?,
        val default: Boolean,
        val size: Int,
        val isLoaded: Boolean,
        val isExpanded: Boolean = false
) {
    companion object {
        val TAG = "#HABAR " + KoranVariantViewModel::class.java.simpleName
    }
}
