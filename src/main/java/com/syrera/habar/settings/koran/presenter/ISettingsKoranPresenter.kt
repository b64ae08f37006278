/*
 * Main Koran settings presenter contract; results reach the view, not return values.
 */
package com.syrera.habar.settings.koran.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ISettingsKoranPresenter : IPresenter {
    fun loadAllDefaults()
    fun getNeedLoadSize()
    fun initLoading()
}
