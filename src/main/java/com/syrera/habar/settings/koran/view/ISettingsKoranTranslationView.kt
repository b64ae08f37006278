/*
 * Translation settings screen contract: translations and transliterations arrive as separate
 * view-model lists, and the screen also prompts to load a variant, redraws, and handles removal by
 * id.
 */
package com.syrera.habar.settings.koran.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel

interface ISettingsKoranTranslationView: IView {
    fun showTranslations(translations: List<KoranVariantViewModel>)
    fun showTranslits(translits: List<KoranVariantViewModel>)
    fun needLoadVariant(koranVariant: KoranVariant)
    fun refresh()
    fun onKoranVariantRemoved(idKoranVariant: Int)
}
