/*
 * Serves Arabic-type Koran variants from the inherited repository, converted to standard form, and
 * passes the loaded-state check to the repository. Loading is handed to the inherited loadVariant,
 * whose Single is returned unchanged.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.rest.models.KoranVariant

import rx.Single

class SettingsKoranArabicInteractor : BaseSettingsKoranInteractor(), ISettingsKoranArabicInteractor {
    override fun getArabicVariants(): Single<List<KoranVariant>> {
        return koranVariantRepository
                .getByType(KoranVariantRepository.Companion.Types.ARABIC.type)
                .map { it.map { KoranVariantRepository.toStandartForm(it) } }
    }

    override fun isLoadedKoranVariant(idKoranVariant: Int): Single<Boolean> {
        return koranVariantRepository.isLoaded(idKoranVariant)
    }

    override fun loadAndCheckKoranVariant(koranVariant: KoranVariant): Single<Boolean> {
        return loadVariant(koranVariant)
    }

}
