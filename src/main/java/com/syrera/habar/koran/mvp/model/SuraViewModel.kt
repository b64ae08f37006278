/*
 * Immutable data class describing one sura: its ids, index, translated and transliterated names,
 * image name and ayat count.
 */
package com.syrera.habar.koran.mvp.model

data class SuraViewModel(val id: Int,
                         val index: Int,
                         val idKoranVariant: Int,
                         val nameTranslation: String,
                         val nameTranslit: String,
                         val imageName: String,
                         val countAyats: Int) {

    companion object {
        /**
         * Evaluates to "#HABAR SuraViewModel".
         */
        val TAG = "#HABAR ${SuraViewModel::class.java.simpleName}"
    }
}
