/*
 * Translation presenter contract: check a variant under a preference key, load-and-check one, or
 * remove one by id.
 */
package com.syrera.habar.settings.koran.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.rest.models.KoranVariant

interface ISettingsKoranTranslationPresenter : IPresenter {
    fun onCheckVariant(koranVariant: KoranVariant, prefsKey: String)
    fun loadAndCheckVariant(koranVariant: KoranVariant)
    fun onRemoveVariant(idKoranVariant: Int)
}
