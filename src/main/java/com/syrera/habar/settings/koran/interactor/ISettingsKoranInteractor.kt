/*
 * Contract for getting Koran variants from combined, database or network sources, loading
 * defaults, counting what still needs loading, clearing all and listing checked variants.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.rest.models.KoranVariant

import rx.Single

interface ISettingsKoranInteractor {

    fun getKoranVariants(): Single<List<KoranVariant>>
    fun getKoranVariantsFromDb(): Single<List<KoranVariant>>
    fun getKoranVariantsFromNetwork(): Single<List<KoranVariant>>

    fun loadAllDefaults(): Single<Boolean>
    fun getNeedLoadSize(): Single<Int>
    fun clearAll(): Single<Boolean>
    fun isAllDefaultsLoaded(): Single<Boolean>

    fun getCheckedKoranVariants(): Single<List<KoranVariant>>

}
