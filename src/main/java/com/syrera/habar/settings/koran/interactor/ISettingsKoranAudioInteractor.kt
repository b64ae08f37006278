/*
 * Audio contract on top of the list interactor: lists audio variants as view models and marks a
 * variant as checked, each returning a single-value Rx Single.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel

import rx.Single

interface ISettingsKoranAudioInteractor : ISettingsKoranListInteractor {
    fun getAudioVariants(): Single<List<KoranVariantViewModel>>

    fun checkKoranVariant(koranVariant: KoranVariant): Single<Boolean>
}
