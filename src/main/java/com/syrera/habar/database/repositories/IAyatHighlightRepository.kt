/*
 * Declares reading highlights for an ayat, an Int-keyed map of highlight lists, saving a
 * highlighted range of a variant's text, and removal by variant ids.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.database.AyatVariantModel
import rx.Single

interface IAyatHighlightRepository {
    fun getHighlightsOfAyat(idAyat: Int): List<AyatHighlightModel>
    val highlightsMap: HashMap<Int, List<AyatHighlightModel>>

    /**
     * Takes start and end positions within the variant's text.
     */
    fun saveHighlight(
            ayatVariantModel: AyatVariantModel,
            startPosition : Int,
            endPosition: Int): Single<List<AyatHighlightModel>>

    fun removeHighlights(idsAyatVariants: Set<Int>) : Single<Int>
}
