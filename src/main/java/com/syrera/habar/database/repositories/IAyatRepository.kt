/*
 * Declares ayat queries by id set, sura, favorite, note and viewed state, along with per-ayat
 * setters that return Single<Int>. It also covers bulk fetch-or-create, clearing every row, and
 * reading an ayat's variants.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.AyatModel
import com.syrera.habar.database.AyatVariantModel
import rx.Single

interface IAyatRepository {

    fun getByIds(ids: Set<Int>): Single<List<AyatModel>>
    fun getFavorites(): Single<List<AyatModel>>
    fun getNotes(): Single<List<AyatModel>>
    fun getViewed() :  Single<List<AyatModel>>
    fun setViewed(id: Int, isViewed: Boolean): Single<Int>

    fun setFavorite(id: Int, isFavorite: Boolean): Single<Int>
    fun setNote(id: Int, note: String): Single<Int>
    /**
     * A note read back may be null, but setNote takes a non-null string.
     */
    fun getNote(id: Int): Single<String?>
    fun getAllOrCreateAll(list: List<AyatModel>): Single<List<AyatModel>>
    fun clearAll(): Single<Boolean>
    fun getBySura(suraIndex: Int): Single<List<AyatModel>>
    fun getAyatVariantsById(idAyat: Int): Single<List<AyatVariantModel>>
}
