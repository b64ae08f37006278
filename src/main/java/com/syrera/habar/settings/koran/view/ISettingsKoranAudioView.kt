/*
 * Audio Quran settings screen contract: show variant view models, redraw one loaded variant, or
 * redraw checked marks.
 */
package com.syrera.habar.settings.koran.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.settings.koran.model.KoranVariantViewModel

interface ISettingsKoranAudioView: IView {
    fun showVariants(list: List<KoranVariantViewModel>)
    fun refreshLoaded(koranVariant: KoranVariantViewModel)
    fun refreshChecked()
}
