/*
 * Screen contract for Arabic Quran settings: show variants, prompt to load one, and redraw the
 * list.
 */
package com.syrera.habar.settings.koran.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.rest.models.KoranVariant

interface ISettingsKoranArabicView: IView {
    fun showVariants(list: List<KoranVariant>)
    fun needLoadVariant(koranVariant: KoranVariant)
    fun refresh()
}
