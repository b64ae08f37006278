/*
 * Exposes the Koran translation and transliteration variants as RxJava Singles, using repositories
 * inherited from the base interactor. Listings filter variants by type and map each one to a view
 * model. Removal clears a variant's suras and ayat variants and marks it not loaded.
 */
package com.syrera.habar.settings.koran.interactor

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import rx.Single

class SettingsKoranTranslationInteractor : BaseSettingsKoranInteractor(), ISettingsKoranTranslationInteractor {

    /**
     * Загружает все варианты перевода
     */
    override fun getTranslationVariants(): Single<List<KoranVariantViewModel>> {
        // The type string picks the category, and both listing methods differ only in that value;
        // an empty repository result gives an empty list, not an error.
        return koranVariantRepository
        .getByType(KoranVariantRepository.Companion.Types.TRANSLATION.type)
                .map { it.map { KoranVariantRepository.toViewModelForm(it) } }
    }

    /**
     * Загружает все варианты транслитерации
     */
    override fun getTranslitVariants(): Single<List<KoranVariantViewModel>> {
        return koranVariantRepository
                .getByType(KoranVariantRepository.Companion.Types.TRANSLIT.type)
                .map { it.map { KoranVariantRepository.toViewModelForm(it) } }
    }

    /**
     * Проверяет, загружен ли вариант
     */
    override fun isLoadedKoranVariant(idKoranVariant: Int): Single<Boolean> {
        return koranVariantRepository.isLoaded(idKoranVariant)
    }

    /**
     * Загружает выбранный вариант перевода.
     */
    override fun loadAndCheckKoranVariant(koranVariant: KoranVariant): Single<Boolean> {
        // Delegates entirely to the inherited loadVariant, so its result and errors pass through
        // unchanged.
        return loadVariant(koranVariant)
    }

    /**
     * Удаляет выбранный вариант перевода
     */
    override fun removeKoranVariant(idKoranVariant: Int): Single<Boolean> {
        // Single.zip waits for all three Singles and errors if any of them errors. The result is
        // true only when both the sura and ayat removals report true. The setIsLoaded result is
        // ignored, so the flag may be cleared even when this returns false.
        return Single.zip(
            suraRepository.removeAllByKoranVariant(idKoranVariant),
            ayatVariantRepository.removeAllByKoranVariant(idKoranVariant),
            koranVariantRepository.setIsLoaded(idKoranVariant, false),
            { isSuresRemoved, isAyatsRemoved, _ ->
                isSuresRemoved && isAyatsRemoved
            })
    }
}
