/*
 * Stores and looks up ayat variants, meaning the text of one ayat within one Koran variant, in the
 * app's shared data store reached through HabarApp.getInstance().data. Writes return the store's
 * own Single. Reads run the query as soon as the method is called and wrap the finished list in
 * Single.just, so they work on the calling thread and any query error is thrown there, not through
 * the Single. The companion object turns REST Ayat objects into entities and joins an AyatModel
 * with its three variants into an AyatViewModel.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.HabarApp
import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.database.AyatModel
import com.syrera.habar.database.AyatVariantModel
import com.syrera.habar.database.AyatVariantModelEntity
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.rest.models.Ayat
import rx.Single

class AyatVariantRepository : IAyatVariantRepository {
    /**
     * Each pair is (idAyat, Ayat): every pair goes through toDbForm and the whole batch is
     * inserted in one call, with the store's Iterable result copied into a list.
     */
    override fun addAll(list: List<Pair<Int, Ayat>>, idKoranVariant: Int): Single<List<AyatVariantModel>> =
            HabarApp.getInstance()
                    .data
                    .insert(list.map { toDbForm(it.first, it.second, idKoranVariant) })
                    .map { it.toList() }

    override fun getByKoranVariant(idKoranVariant: Int): Single<List<AyatVariantModel>> =
            Single.just(
                    HabarApp.getInstance()
                            .data
                            .select(AyatVariantModel::class.java)
                            .where(AyatVariantModelEntity.ID_KORAN_VARIANT.eq(idKoranVariant))
                            .get()
                            .toList())

    /**
     * Picks one row by the (variant, ayat) pair; if several rows match, only the first is
     * returned.
     */
    override fun getByKoranVariant(idKoranVariant: Int, idAyat: Int): Single<AyatVariantModel> =
            Single.just(
                    HabarApp.getInstance()
                            .data
                            .select(AyatVariantModel::class.java)
                            .where(AyatVariantModelEntity.ID_KORAN_VARIANT.eq(idKoranVariant))
                            .and(AyatVariantModelEntity.ID_AYAT.eq(idAyat))
                            .get()
                            .first())

    /**
     * Returns only rows of the given variant whose ayat id is in idsAyats, in whatever order the
     * store yields them.
     */
    override fun getByKoranVariant(idKoranVariant: Int, idsAyats: Set<Int>): Single<List<AyatVariantModel>> =
            Single.just(
                    HabarApp.getInstance()
                            .data
                            .select(AyatVariantModel::class.java)
                            .where(AyatVariantModelEntity.ID_KORAN_VARIANT.eq(idKoranVariant))
                            .and(AyatVariantModelEntity.ID_AYAT.`in`(idsAyats))
                            .get()
                            .toList())

    /**
     * Reads every highlight row and filters by variant in memory; distinctBy on the variant id
     * collapses several highlights on one variant, so three highlights on variant 7 give a single
     * entry.
     */
    override fun getAyatsWithHighlight(idKoranVariants: Set<Int>): Single<List<AyatVariantModel>> =
            Single.just(HabarApp.getInstance()
                    .data
                    .select(AyatHighlightModel::class.java)
                    .get()
                    .toList()
                    .map { it.ayatVariant }
                    .filter { idKoranVariants.contains(it.idKoranVariant) }
                    .distinctBy { it.id })

    /**
     * Matches any text that contains subtext, because % is added on both sides; at most 50 rows
     * come back.
     */
    override fun getBySubtext(idKoranVariants: Set<Int>, subtext: String): Single<List<AyatVariantModel>> =
            Single.just(HabarApp.getInstance()
                    .data
                    .select(AyatVariantModel::class.java)
                    .where(AyatVariantModelEntity.ID_KORAN_VARIANT.`in`(idKoranVariants))
                    .and(AyatVariantModelEntity.TEXT.like("%$subtext%"))
                    .limit(50)
                    .get()
                    .toList())

    /**
     * Turns the deleted-row count into a flag: 0 rows gives false, and 1 or more gives true.
     */
    override fun removeAllByKoranVariant(idKoranVariant: Int): Single<Boolean> =
            HabarApp.getInstance()
                    .data
                    .delete(AyatVariantModel::class.java)
                    .where(AyatVariantModelEntity.ID_KORAN_VARIANT.eq(idKoranVariant))
                    .get()
                    .toSingle()
                    .map { it != 0 }

    /**
     * Same count-to-flag rule as removeAllByKoranVariant, but with no filter, so it covers every
     * variant row.
     */
    override fun clearAll(): Single<Boolean> =
                    HabarApp.getInstance()
                            .data
                            .delete(AyatVariantModel::class.java)
                            .get()
                            .toSingle()
                            .map { it != 0 }


    companion object {
        /**
         * Only text and bismallah come from the REST ayat; the ayat id and variant id are taken
         * from the caller.
         */
        fun toDbForm(idAyat: Int, ayat: Ayat, idKoranVariant: Int): AyatVariantModel {
            val entity = AyatVariantModelEntity()
            entity.idAyat = idAyat
            entity.text = ayat.text
            entity.bismallah = ayat.bismallah
            entity.idKoranVariant = idKoranVariant
            return entity
        }

        /**
         * Only the text of each variant is read, so the caller must pass the three variants that
         * belong to this ayat; isSeen becomes isViewed.
         */
        fun toViewModelForm(ayat: AyatModel,
                            arabicVariant: AyatVariantModel,
                            translationVariant: AyatVariantModel,
                            translitVariant: AyatVariantModel): AyatViewModel =
                AyatViewModel(
                        id = ayat.id,
                        index = ayat.index,
                        translit = translitVariant.text,
                        translation = translationVariant.text,
                        arabic = arabicVariant.text,
                        isFavorite = ayat.isFavorite,
                        isViewed = ayat.isSeen,
                        note = ayat.note)
    }
}
