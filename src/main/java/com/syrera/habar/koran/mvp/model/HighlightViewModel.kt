/*
 * Holds three lists of AyatHighlightModel records (arabic, translation and translit) and derives
 * idAyat from the first record it finds.
 */
package com.syrera.habar.koran.mvp.model

import com.syrera.habar.database.AyatHighlightModel

/**
 * When all three lists are empty, reading idAyat throws NoSuchElementException from
 * translit.first().
 */
data class HighlightViewModel(val arabic: List<AyatHighlightModel>,
                              val translation: List<AyatHighlightModel>,
                              val translit: List<AyatHighlightModel>
) {

    companion object {
        val TAG = "#HABAR ${HighlightViewModel::class.java.simpleName}"
    }

    // taken from the first non-empty list, in the order arabic, translation, translit
    val idAyat: Int
        get() = if (arabic.isNotEmpty()) arabic.first().ayatVariant.idAyat else
            if (translation.isNotEmpty()) translation.first().ayatVariant.idAyat else
                translit.first().ayatVariant.idAyat
}
