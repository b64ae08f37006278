/*
 * Declares storage for ayat records tied to a Koran variant: bulk insert, lookups, subtext search,
 * highlight queries and removal, with each result wrapped in an rx Single.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.AyatVariantModel
import com.syrera.habar.rest.models.Ayat
import rx.Single

interface IAyatVariantRepository {
    fun addAll(ayats: List<Pair<Int, Ayat>>, idKoranVariant: Int): Single<List<AyatVariantModel>>
    fun getByKoranVariant(idKoranVariant: Int, idAyat: Int): Single<AyatVariantModel>
    fun getAyatsWithHighlight(idKoranVariants: Set<Int>): Single<List<AyatVariantModel>>
    /**
     * The getByKoranVariant overloads differ by one ayat id, a set of ids or none, and return one
     * model or a list to match.
     */
    fun getByKoranVariant(idKoranVariant: Int, idsAyats: Set<Int>): Single<List<AyatVariantModel>>
    fun getByKoranVariant(idKoranVariant: Int): Single<List<AyatVariantModel>>
    fun getBySubtext(idKoranVariants: Set<Int>, subtext: String) : Single<List<AyatVariantModel>>
    fun removeAllByKoranVariant(idKoranVariant: Int): Single<Boolean>
    fun clearAll(): Single<Boolean>
}
