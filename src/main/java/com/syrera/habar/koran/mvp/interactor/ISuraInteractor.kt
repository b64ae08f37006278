/*
 * Extends the drawer contract with the list of suras, the last viewed position paired with its
 * sura, and a Boolean check on whether defaults are loaded.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.SuraViewModel
import kotlin.Pair
import rx.Single

interface ISuraInteractor : IKoranDrawerInteractor {
    fun getSures(): Single<List<SuraViewModel>>
    fun getLastViewedSuraWithPosition(): Single<Pair<KoranPosition, SuraViewModel>>
    fun isAllDefaultsLoaded(): Single<Boolean>

}
