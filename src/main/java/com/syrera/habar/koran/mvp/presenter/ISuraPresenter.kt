/*
 * Declares a presenter for the sura list: loading, defaults check, back handling.
 */
package com.syrera.habar.koran.mvp.presenter

interface ISuraPresenter : IKoranDrawerPresenter {

    fun loadSures()

    fun isAllDefaultsLoaded()

    fun onBack()

    /**
     * Load last viewed Sura
     */
    fun loadLastViewedSura()
}
