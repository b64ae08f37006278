/*
 * Stores text highlight ranges over ayat variants in the app-wide data store, and reads them back
 * either grouped by ayat or for one ayat. Saving a range merges it with the stored ranges of the
 * same variant that it overlaps. Those ranges are deleted, one merged range is inserted, and the
 * variant's resulting list is emitted. Removal deletes every range belonging to a set of variants.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.database.AyatHighlightModelEntity
import com.syrera.habar.database.AyatVariantModel
import rx.Single
import java.util.HashMap

class AyatHighlightRepository : IAyatHighlightRepository {

    companion object {
        val TAG = "#HABAR ${AyatHighlightRepository::class.java.simpleName}"

        /**
         * Builds an entity that is not saved yet, and saveHighlight inserts it.
         */
        fun toDbForm(ayatVariantModel: AyatVariantModel, startPosition: Int, endPosition: Int): AyatHighlightModel {
            return AyatHighlightModelEntity().apply {
                startSelectionPosition = startPosition
                endSelectionPosition = endPosition
                ayatVariant = ayatVariantModel
            }
        }
    }


    /**
     * Queries every highlight on each read and caches nothing, so callers get a fresh snapshot
     * each time.
     */
    override val highlightsMap: HashMap<Int, List<AyatHighlightModel>>
        get() {
            val highlights = HabarApp.getInstance().data.select(AyatHighlightModel::class.java)
                    .get()
                    .toList()
            val highlightsMap = HashMap<Int, MutableList<AyatHighlightModel>>()
            highlights.forEach {
                // Groups by the ayat rather than by the variant, so highlights from different
                // variants of one ayat share a list.
                val idAyat = it.ayatVariant.idAyat
                if (!highlightsMap.containsKey(idAyat)) {
                    highlightsMap[idAyat] = arrayListOf(it)
                } else {
                    highlightsMap[idAyat]!!.add(it)
                }
            }
            // The copy is needed because HashMap is invariant, so a map of MutableList values
            // cannot be returned as a map of List values.
            return HashMap(highlightsMap)
        }

    /**
     * Loads all highlights and filters them in memory instead of filtering in the query.
     */
    override fun getHighlightsOfAyat(idAyat: Int): MutableList<AyatHighlightModel> {
        return HabarApp.getInstance().data.select(AyatHighlightModel::class.java)
                .get()
                .filter {
                    it.ayatVariant.idAyat == idAyat
                }.toMutableList()
    }

    override fun saveHighlight(ayatVariantModel: AyatVariantModel, startPosition: Int, endPosition: Int): Single<List<AyatHighlightModel>> {
        val dataStore = HabarApp.getInstance().data
        val list = dataStore.select(AyatHighlightModel::class.java)
                .where(AyatHighlightModelEntity.AYAT_VARIANT_ID.eq(ayatVariantModel.id))
                .get()
                .toMutableList()
        val intersectList = mutableListOf<AyatHighlightModel>()

        var newStartSelectionPosition = startPosition
        var newEndSelectionPosition = endPosition

        // Example with stored [2,5] and [8,10] and a new [4,9]. The first range covers the new
        // start, which moves to 2. The second covers the new end, which moves to 10, so both are
        // collected and the saved range becomes [2,10].
        list.forEach { ayatHighlightModel ->
            var shouldAdd = false
            if (ayatHighlightModel.startSelectionPosition <= newStartSelectionPosition
                    && ayatHighlightModel.endSelectionPosition >= newStartSelectionPosition) {
                newStartSelectionPosition = ayatHighlightModel.startSelectionPosition
                shouldAdd = true
            }
            if (ayatHighlightModel.endSelectionPosition >= newEndSelectionPosition
                    && ayatHighlightModel.startSelectionPosition <= newEndSelectionPosition) {
                newEndSelectionPosition = ayatHighlightModel.endSelectionPosition
                shouldAdd = true
            }
            // Collects stored ranges that lie wholly inside the bounds as widened so far.
            if (ayatHighlightModel.startSelectionPosition >= newStartSelectionPosition
                    && ayatHighlightModel.endSelectionPosition <= newEndSelectionPosition) {
                shouldAdd = true
            }

            if (shouldAdd) {
                intersectList.add(ayatHighlightModel)
            }
        }

        // Leaves only the untouched ranges, so the emitted list holds no deleted rows.
        list.removeAll(intersectList)

        // The insert runs only after the delete succeeds, and the emitted list holds the survivors
        // plus the new merged row.
        return dataStore.delete(intersectList)
                .flatMap { _ ->
                    dataStore.insert(toDbForm(ayatVariantModel, newStartSelectionPosition, newEndSelectionPosition))
                            .map { insertedHighlight ->
                                list.add(insertedHighlight)
                                list
                            }
                }
    }

    /**
     * Emits the number of rows deleted across all the given variant ids.
     */
    override fun removeHighlights(idsAyatVariants: Set<Int>): Single<Int> {
        return HabarApp.getInstance().data.delete(AyatHighlightModel::class.java)
                .where(AyatHighlightModelEntity.AYAT_VARIANT_ID.`in`(idsAyatVariants))
                .get()
                .toSingle()
    }
}
