/*
 * Describes one selectable Koran variant by its id, type string, display names, link, optional
 * image, default flag and size.
 */
package com.syrera.habar.rest.models

import com.syrera.habar.database.repositories.KoranVariantRepository

data class KoranVariant(
        val id: Int,
        val type: String,
        val name: String,
        val subname: String?,
        val href: String,
        val image: String?,
        val default: Boolean,
        val size: Int
) {
    /**
     * True only when type equals the ARABIC, TRANSLATION or TRANSLIT type string from
     * KoranVariantRepository; any other type, including an unknown one, gives false.
     */
    fun isDbVariant() : Boolean {
        return (type == KoranVariantRepository.Companion.Types.ARABIC.type
                || type == KoranVariantRepository.Companion.Types.TRANSLATION.type
                || type == KoranVariantRepository.Companion.Types.TRANSLIT.type)
    }

    companion object {
        val TAG = "#HABAR " + KoranVariant::class.java.simpleName
    }
}
