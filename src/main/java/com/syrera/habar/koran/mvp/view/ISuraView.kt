/*
 * Callbacks for the sura list screen, added to the shared drawer callbacks.
 */
package com.syrera.habar.koran.mvp.view

import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.SuraViewModel

interface ISuraView: IKoranDrawerView{
    fun showSures(sures: List<SuraViewModel>)
    fun setLastViewedSura(pair: Pair<KoranPosition, SuraViewModel>)
    fun allDefaultsLoaded(isAllLoaded: Boolean)
}
