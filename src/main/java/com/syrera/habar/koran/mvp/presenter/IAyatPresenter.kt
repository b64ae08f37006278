/*
 * Declares the ayat screen's presenter, adding position tracking, ayat and sura name loading, sura
 * navigation, highlights and notes to the drawer and audio operations it inherits.
 */
package com.syrera.habar.koran.mvp.presenter

import android.content.Context

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel

interface IAyatPresenter: IKoranDrawerPresenter {

    /**
     * Holds the current sura, ayat and sura name that navigation and notes read.
     */
    var koranPosition: KoranPosition

    /**
     * Load Ayats of the Sura with the given index
     * @param suraIndex
     */
    fun loadAyats(suraIndex: Int)

    fun loadSuraNameByIndex(suraIndex: Int)

    /**
     * Records the given ayat index as the last viewed position.
     */
    fun refreshLastViewedPosition(index: Int)

    fun toPrevSura()

    fun toNextSura()

    /**
     * Returns null when the ayat has no highlights.
     */
    fun getHighlightsOfAyat(idAyat: Int): HighlightViewModel?

    fun saveHighlight(id: Int, koranVariant: KoranVariantRepository.Companion.Types, startPosition: Int, endPosition: Int)

    fun openNoteActivity(context: Context, ayat: AyatViewModel)

    fun ayatMenuOpened(position: Int)

}
