/*
 * Quran settings screen contract for defaults: a size-based load prompt, loaded or failed
 * outcomes, and a no-connection notice.
 */
package com.syrera.habar.settings.koran.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.rest.models.KoranVariant

interface ISettingsKoranView: IView {
    fun needLoad(size: Int)
    fun defaultsLoaded(checkedDefaults: List<KoranVariant>)
    fun defaultsNotLoaded()
    fun noInternetConnection()
}
