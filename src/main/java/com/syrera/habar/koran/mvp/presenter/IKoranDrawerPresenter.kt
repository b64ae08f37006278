package com.syrera.habar.koran.mvp.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.koran.mvp.interactor.IAudioPlayerEventsListener
import com.syrera.habar.settings.koran.model.KoranAudioPosition

/**
 * Besides drawer and audio controls, implementations also receive audio player events through
 * IAudioPlayerEventsListener.
 */
interface IKoranDrawerPresenter: IPresenter, IAudioPlayerEventsListener {
    /**
     * Load data related to the Drawer
     */
    fun loadDrawerData()

    /**
     * Mark the item with the given id as viewed or not viewed
     */
    fun setViewed(id: Int, isViewed: Boolean)

    fun setFavorite(id: Int, isFavorite: Boolean)

    fun searchResultOpening()

    /**
     * Init audio player for the given sura and ayat
     */
    fun initPlayer(suraIndex: Int, ayatIndex: Int)

    fun audioStart()

    fun audioPause()

    fun audioPrev()

    fun audioNext()

    fun audioNewPosition(position: Int)

    fun audioClose()

    fun releasePlayer()

    fun audioSettingsChanged()

    fun initAudioProgressUpdates()

    fun getAudioPosition(): KoranAudioPosition

    fun removeNote(idAyat: Int)

    fun removeHighlights(idAyat: Int)

    fun search(text: String)
}
