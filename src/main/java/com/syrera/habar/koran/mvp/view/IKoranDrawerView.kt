/*
 * Callbacks shared by Koran screens that have the side drawer. They cover loaded drawer sections,
 * note, highlight, favorite and viewed changes keyed by ayat id, search results, and audio player
 * state such as show, progress, pause, failure and settings.
 */
package com.syrera.habar.koran.mvp.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.koran.mvp.model.AudioIndex
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel

interface IKoranDrawerView: IView {
    /**
     * All five drawer sections arrive in one call, so the view can rebuild the whole drawer at
     * once.
     */
    fun drawerDataLoaded(juzes: List<JuzViewModel>, favorites: List<DrawerAyatViewModel>,
                         viewed: List<DrawerAyatViewModel>, notes: List<DrawerAyatViewModel>,
                         highlights: List<DrawerAyatViewModel>)
    fun searchResultOpening()
    fun noteUpdated(ayat: AyatViewModel)
    fun noteDeleted(idAyat: Int)
    fun highlightDeleted(idAyat: Int)
    fun favoriteUpdated(idAyat: Int, isFavorite: Boolean)
    fun viewedUpdated(idAyat: Int, isViewed: Boolean)

    fun searchCompleted(searchResults: List<SearchAyatViewModel>)
    fun audioShow()
    fun audioHide()
    fun audioIndexLoaded(audioIndex: AudioIndex)
    /**
     * The flag tells the view whether to scroll to the playing ayat as playback starts.
     */
    fun audioStarting(withScrollToAyat: Boolean)
    fun audioUpdateProgress(progress: Int, buffered: Int, total: Int)
    fun audioPaused()
    fun audioFailure()
    fun audioSettingsUpdated()
}
