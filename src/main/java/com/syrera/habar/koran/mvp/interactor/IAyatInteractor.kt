/*
 * Extends the drawer contract with what the reading screen needs: a sura's ayats and name, saving
 * the last viewed position, per-ayat highlights and the variant id chosen for each text type.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel
import rx.Single

interface IAyatInteractor : IKoranDrawerInteractor {

    fun getAyats(indexSura: Int): Single<List<AyatViewModel>>
    fun getSuraNameByIndex(indexSura: Int): Single<String>

    fun refreshLastViewedPosition(koranPosition: KoranPosition)


    /**
     * This method returns a plain nullable value rather than a Single, so callers get it straight
     * away on their own thread.
     */
    fun getHighlightsOfAyat(idAyat: Int): HighlightViewModel?
    fun saveHighlight(idAyat:Int,idKoranVariant: Int, startPosition: Int, endPosition: Int): Single<HighlightViewModel>
    fun getKoranVariantByType(type: KoranVariantRepository.Companion.Types):Int
}
