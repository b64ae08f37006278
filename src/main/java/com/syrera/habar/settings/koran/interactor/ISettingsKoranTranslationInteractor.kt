/*
 * Translation contract on top of the shared load queries: lists translation and transliteration
 * variants as view models and removes a variant by id.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.settings.koran.model.KoranVariantViewModel

import rx.Single

interface ISettingsKoranTranslationInteractor : ISettingsKoranListInteractor {
    fun getTranslationVariants(): Single<List<KoranVariantViewModel>>
    fun getTranslitVariants(): Single<List<KoranVariantViewModel>>

    fun removeKoranVariant(idKoranVariant: Int): Single<Boolean>
}
