/*
 * A presenter for the Koran drawer that ties a drawer view to an interactor of RxJava Singles and
 * to two shared singletons: an ayat data manager whose events it relays to the view, and an audio
 * player manager it registers with. onCreate subscribes to both managers' event streams. onStart
 * registers with the audio manager and restores any running audio UI, and onStop unregisters and
 * stops polling. Each change to viewed, favorite, highlight or note state updates the view for
 * that ayat and then reloads all five drawer lists through loadDrawerData. The audio callbacks
 * start or stop one 200 ms poll that pushes the current, buffered and total milliseconds to the
 * view.
 */
package com.syrera.habar.koran.mvp.presenter

import android.os.Bundle
import android.util.Log

import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.koran.AyatDataManager
import com.syrera.habar.koran.KoranAudioPlayerManager
import com.syrera.habar.koran.mvp.interactor.IKoranDrawerInteractor
import com.syrera.habar.koran.mvp.model.AudioIndex
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.syrera.habar.koran.mvp.view.IKoranDrawerView
import com.syrera.habar.settings.koran.model.KoranAudioPosition
import com.syrera.habar.utils.RxUtils

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Single
import rx.Subscription
import rx.functions.Action1
import rx.functions.Func5

/**
 * Abstract, with open constructor properties, so subclasses can override interactor and view.
 */
abstract class KoranDrawerPresenter(
    protected open val interactor: IKoranDrawerInteractor,
    protected open val view: IKoranDrawerView
) : AbstractPresenter(), IKoranDrawerPresenter {

    private val ayatDataManager = AyatDataManager.getInstance()
    private val audioManager = KoranAudioPlayerManager.getInstance()

    /**
     * Holds the single progress poll, or null when no poll runs.
     */
    private var mAudioProgressSubscription: Subscription? = null
    /**
     * Kept in its own field rather than in mSubscriptions, so it is released only in onDestroy and
     * lives from onCreate to onDestroy.
     */
    private var mSettingsUpdatesSubscription: Subscription? = null

    override fun onStart() {
        super.onStart()

        // Added here and removed in onStop, so the presenter is listed in subscribedPresenters
        // only while started.
        audioManager.subscribedPresenters.add(this)

        // When the player was already set up before this start, the audio UI is rebuilt from the
        // manager's current state instead of waiting for new events.
        if (audioManager.isInited()) {
            view.audioShow()
            audioManager.audioIndexLoaded()

            view.audioUpdateProgress(
                audioManager.getCurrentMills(),
                audioManager.getBufferedMills(), audioManager.getTotalMills()
            )
            if (audioManager.isPlaying()) {
                // Passes false, where onStartAudio passes the autoScroll setting.
                view.audioStarting(false)
                initAudioProgressUpdates()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        audioManager.subscribedPresenters.remove(this)

        // Polling stops while the view is stopped; onStart resumes it only if the manager reports
        // it is still playing.
        if (mAudioProgressSubscription != null) {
            mAudioProgressSubscription!!.unsubscribe()
        }
        mAudioProgressSubscription = null
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The event payload is ignored: every KoranAudioData emission only tells the view that the
        // settings changed.
        mSettingsUpdatesSubscription = audioManager.eventsObservable
            .compose(RxUtils.applySchedulers<KoranAudioPlayerManager.KoranAudioData>())
            .subscribe(Action1 {
                view.audioSettingsUpdated()
            }, Action1 {
                Log.e(TAG, it.message, it)
            })

        mSubscriptions
            .add(ayatDataManager.eventsObservable
                .compose(RxUtils.applySchedulers<AyatDataManager.AyatData>())
                .subscribe(Action1 { data ->
                    Log.d(TAG, "ayat data event " + data)

                    // UPDATE_NOTE carries an AyatViewModel and DELETE_NOTE an Int. A payload of
                    // another type makes the cast throw, and the error handler then logs it. Other
                    // event types are ignored.
                    when (data.type) {
                        AyatDataManager.EventType.UPDATE_NOTE -> {
                            val m = data.data as AyatViewModel
                            view.noteUpdated(m)
                            // The note lists shown in the drawer depend on note contents, so the
                            // drawer reloads after the view gets the single update.
                            loadDrawerData()
                        }
                        AyatDataManager.EventType.DELETE_NOTE -> view.noteDeleted(data.data as Int)
                        else -> {}
                    }
                }, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    override fun onDestroy() {
        super.onDestroy()

        if (mSettingsUpdatesSubscription != null) {
            mSettingsUpdatesSubscription!!.unsubscribe()
        }
        mSettingsUpdatesSubscription = null
    }

    override fun searchResultOpening() {
        view.searchResultOpening()
    }

    /**
     * zip emits only after all five Singles succeed. If, for example, getNotes fails while the
     * other four succeed, the error is logged and the view gets no data at all. Func5 must return
     * one value, so the lists are packed in a fixed order (juzes, favorites, viewed, notes,
     * highlights) and unpacked by index with unchecked casts. Both places must change together.
     * Each call adds a new subscription, so overlapping reloads can each deliver to the view.
     */
    override fun loadDrawerData() {
        mSubscriptions
            .add(Single.zip(
                interactor.getJuzes()
                    .compose<List<JuzViewModel>>(RxUtils.applySingleSchedulers<List<JuzViewModel>>()),
                interactor.getFavorites()
                    .compose<List<DrawerAyatViewModel>>(RxUtils.applySingleSchedulers()),
                interactor.getViewed()
                    .compose<List<DrawerAyatViewModel>>(RxUtils.applySingleSchedulers()),
                interactor.getNotes()
                    .compose<List<DrawerAyatViewModel>>(RxUtils.applySingleSchedulers()),
                interactor.getHighlights()
                    .compose<List<DrawerAyatViewModel>>(RxUtils.applySingleSchedulers()),
                Func5 { juzes, favorites, viewed, notes, highlights ->
                    listOf(
                        juzes,
                        favorites,
                        viewed,
                        notes,
                        highlights
                    )
                }
            )
                .compose<List<List<Any>>>(RxUtils.applySingleSchedulers())
                .subscribe(Action1 { lists ->
                    view.drawerDataLoaded(
                        lists[0] as List<JuzViewModel>,
                        lists[1] as List<DrawerAyatViewModel>,
                        lists[2] as List<DrawerAyatViewModel>,
                        lists[3] as List<DrawerAyatViewModel>,
                        lists[4] as List<DrawerAyatViewModel>
                    )
                }, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    override fun search(text: String) {
        mSubscriptions
            .add(interactor.search(text)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 { view.searchCompleted(it) }, Action1 { Log.e(TAG, it.message, it)
                })
            )
    }

    /**
     * The interactor's result is read as a count of affected ayats.
     */
    override fun setViewed(id: Int, isViewed: Boolean) {
        mSubscriptions
            .add(interactor
                .setViewed(id, isViewed)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 { result ->
                    if (result != 1) {
                        // A count other than 1 is only logged; the view update and the drawer
                        // reload still run.
                        Log.e(TAG, "Viewed not one ayat! ($result)")
                    }

                    view.viewedUpdated(id, isViewed)

                    loadDrawerData()
                }, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    override fun setFavorite(id: Int, isFavorite: Boolean) {
        mSubscriptions
            .add(interactor
                .setFavorite(id, isFavorite)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 { result ->
                    if (result != 1) {
                        // As in setViewed, a count other than 1 is only logged and does not stop
                        // the update.
                        Log.e(TAG, "Favorite not one ayat! ($result)")
                    }

                    view.favoriteUpdated(id, isFavorite)

                    loadDrawerData()
                }, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    /**
     * The success callback is empty, so only errors produce any effect here.
     */
    override fun removeNote(idAyat: Int) {
        mSubscriptions
            .add(interactor.removeNote(idAyat)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {}, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    override fun removeHighlights(idAyat: Int) {
        mSubscriptions
            .add(interactor.removeHighlights(idAyat)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    // The view first drops the single highlight, then the reload refreshes the
                    // drawer's highlight list.
                    view.highlightDeleted(idAyat)
                    loadDrawerData()
                }, Action1 { Log.e(TAG, it.message, it) })
            )
    }

    override fun initPlayer(suraIndex: Int, ayatIndex: Int) {
        Log.d(TAG, "initing player $suraIndex - $ayatIndex")

        // The audio UI is shown before the manager begins to set up the player.
        view.audioShow()
        audioManager.initPlayer(suraIndex, ayatIndex)
    }

    override fun onAudioIndexLoaded(audioIndex: AudioIndex) {
        view.audioIndexLoaded(audioIndex)
    }

    /**
     * Called on this presenter as a registered audio listener; the view may autoscroll according
     * to the audio settings.
     */
    override fun onStartAudio() {
        view.audioStarting(audioManager.mAudioSettings.autoScroll)

        initAudioProgressUpdates()
    }

    /**
     * A restart only resumes polling and leaves the view's playing state as it is.
     */
    override fun onRestartAudio() {
        initAudioProgressUpdates()
    }

    override fun onPauseAudio() {
        view.audioPaused()

        if (mAudioProgressSubscription != null) {
            mAudioProgressSubscription!!.unsubscribe()
        }
        mAudioProgressSubscription = null
    }

    /**
     * Polling is cancelled before the view shows the failure. The field keeps the cancelled
     * subscription, and the next initAudioProgressUpdates unsubscribes it again.
     */
    override fun onFailureAudio() {
        if (mAudioProgressSubscription != null) {
            mAudioProgressSubscription!!.unsubscribe()
        }

        view.audioFailure()
    }

    /**
     * Also serves as the handler for each poll tick in initAudioProgressUpdates.
     */
    override fun onPreparedAudio(currentMills: Int, bufferedMills: Int, totalMills: Int) {
        view.audioUpdateProgress(currentMills, bufferedMills, totalMills)
    }

    override fun releasePlayer() {
        // Polling stops before the manager releases its player, so no tick reads the manager after
        // the release is requested.
        if (mAudioProgressSubscription != null) {
            mAudioProgressSubscription!!.unsubscribe()
        }
        mAudioProgressSubscription = null

        audioManager.releasePlayer()
    }

    override fun audioClose() {

    }

    override fun audioStart() {
        audioManager.play()
    }

    override fun audioPause() {
        audioManager.pause()
    }

    override fun audioNext() {
        audioManager.next()
    }

    override fun audioPrev() {
        audioManager.prev()
    }

    /**
     * The new position is sent as both the current and the buffered value, so the bar moves at
     * once. For a seek to 30000 the view gets (30000, 30000, total) until the next poll reports
     * the real buffered value.
     */
    override fun audioNewPosition(position: Int) {
        audioManager.newPosition(position)
        view.audioUpdateProgress(position, position, audioManager.getTotalMills())
    }

    override fun getAudioPosition(): KoranAudioPosition {
        return audioManager.audioKoranPosition
    }

    override fun audioSettingsChanged() {
        audioManager.refreshAudioSettings()
    }

    /**
     * The previous poll is always cancelled first, so calls from onStart, onStartAudio and
     * onRestartAudio never stack two intervals.
     */
    override fun initAudioProgressUpdates() {
        if (mAudioProgressSubscription != null) {
            mAudioProgressSubscription!!.unsubscribe()
        }

        // Polls the player position every 200 ms
        mAudioProgressSubscription = Observable.interval(200, TimeUnit.MILLISECONDS)
            .compose(RxUtils.applySchedulers())
            .subscribe(Action1 {
                // Each tick reads all three values fresh from the manager, which gives about five
                // view updates per second.
                onPreparedAudio(
                    audioManager.getCurrentMills(),
                    audioManager.getBufferedMills(), audioManager.getTotalMills()
                )
            }, Action1 { Log.e(TAG, it.message, it) })
    }

    companion object {

        /**
         * The fixed prefix groups this class's log lines with the app's others.
         */
        val TAG = "#HABAR " + KoranDrawerPresenter::class.java.simpleName
    }
}
