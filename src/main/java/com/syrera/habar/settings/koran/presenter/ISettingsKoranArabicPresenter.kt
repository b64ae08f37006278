/*
 * Presenter contract for the Arabic variant screen: check a variant, or load then check it.
 */
package com.syrera.habar.settings.koran.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.rest.models.KoranVariant

interface ISettingsKoranArabicPresenter : IPresenter {
    fun onCheckVariant(koranVariant: KoranVariant)
    fun loadAndCheckVariant(koranVariant: KoranVariant)
}
