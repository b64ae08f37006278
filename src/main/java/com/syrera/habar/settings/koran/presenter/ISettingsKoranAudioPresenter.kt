/*
 * Audio variant presenter contract: reacts to a view-model variant being checked or being loaded.
 */
package com.syrera.habar.settings.koran.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.settings.koran.model.KoranVariantViewModel

interface ISettingsKoranAudioPresenter : IPresenter {
    fun onCheckVariant(koranVariant: KoranVariantViewModel)
    fun onLoadedVariant(koranVariant: KoranVariantViewModel)
}
