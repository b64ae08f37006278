/*
 * Declares storage operations for Koran variant records: writing lists built from the REST model,
 * setting load state, lookups by id or type, checks over default variants and clearing, with each
 * result wrapped in an rx Single.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.KoranVariantModel
import com.syrera.habar.rest.models.KoranVariant
import rx.Single

interface IKoranVariantRepository {
    fun upsertAll(variants: List<KoranVariant>): Single<List<KoranVariantModel>>
    fun saveAll(variants: List<KoranVariant>): Single<List<KoranVariantModel>>
    fun setDefaultLoaded(koranVariant: KoranVariant): Single<KoranVariantModel>
    fun setIsLoaded(idKoranVariant: Int, isLoaded: Boolean): Single<KoranVariantModel>
    fun getById(id: Int): Single<KoranVariantModel>
    fun getAll(): Single<List<KoranVariantModel>>
    fun getByType(type: String): Single<List<KoranVariantModel>>
    fun getNotLoadedDefaults(): Single<List<KoranVariantModel>>
    /**
     * This is the only method here whose result type is nullable, so callers must handle a null
     * variant.
     */
    fun getDefaultSound(): Single<KoranVariantModel?>
    fun isLoaded(id: Int): Single<Boolean>
    fun isAllDefaultsLoaded(): Single<Boolean>
    fun isAllNotDbDefaultsLoaded(): Single<Boolean>
    fun clearAll(): Single<Boolean>
}
