/*
 * Shared contract for the per-kind Koran interactors: check whether a variant id is loaded, or
 * load and check a variant.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.rest.models.KoranVariant

import rx.Single

interface ISettingsKoranListInteractor {
    fun isLoadedKoranVariant(idKoranVariant: Int): Single<Boolean>

    fun loadAndCheckKoranVariant(koranVariant: KoranVariant): Single<Boolean>
}
