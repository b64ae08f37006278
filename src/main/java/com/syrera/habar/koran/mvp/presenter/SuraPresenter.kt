/*
 * Drives the sura screen by loading the sura list, checking whether default data is loaded and
 * restoring the last viewed sura. Each request runs the interactor's Single on RxUtils schedulers,
 * adds the subscription to mSubscriptions and hands the result to the ISuraView, logging errors at
 * debug level except for the sura list.
 */
package com.syrera.habar.koran.mvp.presenter

import android.util.Log

import com.syrera.habar.koran.KoranAudioPlayerManager
import com.syrera.habar.koran.mvp.interactor.ISuraInteractor
import com.syrera.habar.koran.mvp.interactor.SuraInteractor
import com.syrera.habar.koran.mvp.view.ISuraView
import com.syrera.habar.utils.RxUtils

/**
 * Builds a new SuraInteractor for the base presenter, which the overriding interactor property
 * then reads back through super.
 */
class SuraPresenter(view: ISuraView)
    : KoranDrawerPresenter(SuraInteractor(), view),
        ISuraPresenter {

    companion object {
        val TAG = "#HABAR " + SuraPresenter::class.java.simpleName
    }

    /**
     * Overridden with the narrower types, so callers need no cast. These are set only after the
     * base constructor has run, so they read null if the base constructor uses them.
     */
    override val interactor: ISuraInteractor = super.interactor as ISuraInteractor
    override val view: ISuraView = super.view as ISuraView
    private val audioManager = KoranAudioPlayerManager.getInstance()

    override fun loadSures() {
        mSubscriptions.add(
                interactor.getSures()
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                                { view.showSures(it) },
                                { err -> Log.e(TAG, err.message, err) }
                        )
        )
    }

    /**
     * The emitted boolean goes straight to the view; a failure is only logged at debug level, so
     * allDefaultsLoaded is not called then.
     */
    override fun isAllDefaultsLoaded() {
        mSubscriptions.add(
                interactor.isAllDefaultsLoaded()
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                                { b -> view.allDefaultsLoaded(b) },
                                { err -> Log.d(TAG, err.message, err) }
                        )
        )
    }

    override fun loadLastViewedSura() {
        mSubscriptions.add(
                interactor.getLastViewedSuraWithPosition()
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                                {
                                    // A null result skips the view call, so the view keeps
                                    // whatever it showed before.
                                    if (it != null) {
                                        view.setLastViewedSura(it)
                                    }
                                },
                                { err -> Log.d(TAG, err.message, err) }
                        )
        )
    }

    /**
     * Going back releases the player through the base presenter's releasePlayer.
     */
    override fun onBack() {
        releasePlayer()
    }

}
