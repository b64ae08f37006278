/*
 * Plays recitation audio one ayat file at a time through a single shared player, and moves on to
 * the next ayat or sura as each file ends. initPlayer sets the position, then loads the sura's
 * audio index and the first ayat file through the interactor. When the player is prepared, start()
 * runs and the completion listener takes over, doing repeats, moving to the next ayat, or applying
 * the end-of-sura setting. Listeners in subscribedPresenters get each state change, and
 * startPlayingTime times listening for analytics. next, prev, newPosition and the millisecond
 * getters use mAudioIndex with !!, so they need a finished, successful initPlayer load first.
 */
package com.syrera.habar.koran

import android.net.Uri
import android.util.Log
import com.devbrackets.android.exomedia.AudioPlayer
import com.syrera.habar.HabarApp
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames
import com.syrera.habar.koran.mvp.interactor.AudioInteractor
import com.syrera.habar.koran.mvp.interactor.IAudioPlayerEventsListener
import com.syrera.habar.koran.mvp.model.AudioIndex
import com.syrera.habar.koran.mvp.model.AudioSettings
import com.syrera.habar.settings.koran.model.KoranAudioPosition
import com.syrera.habar.settings.koran.presenter.SubSettingsAudioPresenter.Companion.OnSuraEndBehaviour
import com.syrera.habar.settings.koran.presenter.SubSettingsAudioPresenter.Companion.SettingsKeys
import com.syrera.habar.utils.DateUtils
import com.syrera.habar.utils.RxUtils
import com.pixplicity.easyprefs.library.Prefs
import java.io.File
import org.json.JSONObject
import rx.Single
import rx.Subscription
import rx.functions.Func2
import rx.subjects.PublishSubject

/**
 * The constructor is private, so the only instance comes from getInstance.
 */
class KoranAudioPlayerManager private constructor() {

    companion object {
        @JvmField
        protected var instance: KoranAudioPlayerManager? = null
        val TAG = "#HABAR ${KoranAudioPlayerManager::class.java.simpleName}"

        /**
         * Creates the instance on the first call and returns the same one on every later call.
         */
        fun getInstance(): KoranAudioPlayerManager {
            if (instance == null) {
                instance = KoranAudioPlayerManager()
            }
            return instance!!
        }
    }

    /**
     * Stays null until initPlayer's load returns a non-null index; isInited tests this, and
     * releasePlayer sets it back to null.
     */
    internal var mAudioIndex: AudioIndex? = null
    lateinit var mAudioSettings: AudioSettings
        private set

    private var mAudioPlayer: AudioPlayer? = null
    private var phoneEventSubscription: Subscription? = null
    /**
     * Kept so that restart can reload the same ayat file for a repeat.
     */
    internal var mLastAudioUri: Uri? = null

    /**
     * These flags are set only when a call paused the audio, so the end of a call resumes only
     * playback that call stopped. Phone and messenger calls keep separate flags, so the end of one
     * kind of call does not resume a pause caused by the other.
     */
    private var needRestorePlayingAfterCall = false
    private var needRestorePlayingAfterMessengerCall = false
    /**
     * Repeats left for the current ayat: start() sets it from the settings, and each completion
     * lowers it by one.
     */
    private var mRepeats = 0

    val subscribedPresenters = arrayListOf<IAudioPlayerEventsListener>()

    private val interactor: AudioInteractor = AudioInteractor()
    private val callsManager = CallsManager.getInstance()

    /**
     * Indices of -1 mean nothing is loaded; failure and releasePlayer put them back to -1.
     */
    var audioKoranPosition: KoranAudioPosition = KoranAudioPosition(-1, -1, "_", "_")
        private set

    enum class EventType { SETTINGS_UPDATED }
    data class KoranAudioData(val type: EventType, val data: Any?)

    /**
     * Emits only to observers subscribed at the time settingsUpdated runs; nothing is replayed.
     */
    val eventsObservable = PublishSubject.create<KoranAudioData>()

    init {
        refreshAudioSettings()
    }

    /**
     * The call-event subscription is made once for each new player, and any older subscription is
     * dropped first so that two handlers never pause and resume together.
     */
    internal fun getMAudioPlayer(): AudioPlayer {
        if (mAudioPlayer == null) {
            Log.d(TAG, "getting new player")
            phoneEventSubscription?.unsubscribe()
            // Pause playback during phone and messenger calls and resume it once the call is over
            phoneEventSubscription = callsManager.getPhoneEventsObservable()
                .compose(RxUtils.applySchedulers())
                .subscribe {
                    when (it!!) {
                        CallsManager.PhoneEvent.STATE_IDLE -> {
                            if (needRestorePlayingAfterCall) {
                                play()
                                needRestorePlayingAfterCall = false
                            }
                        }

                        CallsManager.PhoneEvent.STATE_OFFHOOK,
                        CallsManager.PhoneEvent.STATE_RINGING -> {
                            if (isPlaying()) {
                                pause()
                                needRestorePlayingAfterCall = true
                            }
                        }

                        CallsManager.PhoneEvent.STATE_MESSENGER_CALL_OFFHOOK -> {
                            if (isPlaying()) {
                                pause()
                                needRestorePlayingAfterMessengerCall = true
                            }
                        }

                        CallsManager.PhoneEvent.STATE_MESSENGER_CALL_IDLE -> {
                            if (needRestorePlayingAfterMessengerCall) {
                                play()
                                needRestorePlayingAfterMessengerCall = false
                            }
                        }
                    }
                }
            mAudioPlayer = AudioPlayer(HabarApp.getInstance())
            // Worked example: with repeatAyatCount 2, mRepeats is 2, so the ayat plays three times
            // in all: 2→1 restart, 1→0 restart, then at 0 it moves on.
            mAudioPlayer!!.setOnCompletionListener {
                if (mRepeats > 0) {
                    mRepeats--
                    restart()
                } else {
                    // At the sura's last ayat, the onSuraEndBehaviour setting decides what
                    // happens; a value matching neither branch leaves playback stopped at the end.
                    if (audioKoranPosition.ayatIndex >= mAudioIndex!!.lastAyat) {
                        when (mAudioSettings.onSuraEndBehaviour) {
                            OnSuraEndBehaviour.NEXT_SURA.i -> {
                                if (!mAudioIndex!!.isLastSura()) {
                                    initPlayer(audioKoranPosition.suraIndex + 1, 1)
                                }
                            }
                            // Rewinds to ayat 1 and prepares it without playing, because
                            // loadAudioAndPrepare defaults to playImmediatly = false.
                            OnSuraEndBehaviour.NO_ACTION.i -> {
                                pause()
                                audioKoranPosition.ayatIndex = 1
                                loadAudioAndPrepare(indexAyat = audioKoranPosition.ayatIndex)
                            }
                        }
                    } else {
                        next()
                    }
                }
            }
        }
        return mAudioPlayer!!
    }

    fun settingsUpdated() {
        eventsObservable.onNext(
            KoranAudioData(
                EventType.SETTINGS_UPDATED,
                null
            )
        )

        refreshAudioSettings()
    }

    /**
     * Runs from the onPrepared listener each time a new ayat file is ready. restart does not call
     * this method, so mRepeats keeps counting down across repeats.
     */
    internal fun start() {
        if (startPlayingTime == 0L) {
            startPlayingTime = System.currentTimeMillis()
        }
        // Repeat counts outside 0..3 mean repeating endlessly
        mRepeats = mAudioSettings.repeatAyatCount
        // For example, a setting of -1 or 5 becomes Int.MAX_VALUE, while 0 to 3 stay as they are.
        if (mRepeats < 0) mRepeats = Int.MAX_VALUE
        else if (mRepeats > 3) mRepeats = Int.MAX_VALUE
        getMAudioPlayer().start()
        subscribedPresenters.forEach { it.onStartAudio() }
    }

    /**
     * The prepared listener is replaced with an empty one after it runs, so the restart handling
     * fires only once for this preparation.
     */
    private fun restart() {
        getMAudioPlayer().setDataSource(mLastAudioUri)
        getMAudioPlayer().setOnPreparedListener {
            getMAudioPlayer().start()
            getMAudioPlayer().setOnPreparedListener { }
            subscribedPresenters.forEach { it.onRestartAudio() }
        }
    }

    /**
     * Ends any timed session, then clears the position so that listeners and later calls see
     * nothing loaded.
     */
    internal fun failure() {
        logStopPlayingEvent()
        startPlayingTime = 0L
        audioKoranPosition.suraIndex = -1
        audioKoranPosition.ayatIndex = -1
        subscribedPresenters.forEach { it.onFailureAudio() }
    }

    fun audioIndexLoaded() {
        subscribedPresenters.forEach { it.onAudioIndexLoaded(mAudioIndex!!) }
    }

    /**
     * The two zips run independently. The first one only fills in the display names, and its
     * errors are just logged. The second one decides whether playback can go ahead.
     */
    fun initPlayer(suraIndex: Int, ayatIndex: Int) {
        refreshAudioSettings()
        audioKoranPosition.suraIndex = suraIndex
        audioKoranPosition.ayatIndex = ayatIndex
        Single.zip(interactor.getVariantName().compose(RxUtils.applySingleSchedulers()),
                interactor.getSuraName(suraIndex).compose(RxUtils.applySingleSchedulers()),
                Func2<String, String, Unit> { koranVariantName, suraName ->
                    audioKoranPosition.suraName = suraName
                    audioKoranPosition.koranVariantName = koranVariantName
                }
        ).subscribe({ }, {
            Log.e(TAG, it.message, it)
        })

        Single.zip(interactor.getAudioIndex(suraIndex).compose(RxUtils.applySingleSchedulers()),
                interactor.getAudioFile(suraIndex, ayatIndex).compose(RxUtils.applySingleSchedulers()),
                Func2<AudioIndex?, File, Pair<AudioIndex?, File>> { t1, t2 -> Pair(t1, t2) })
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    // mAudioIndex is assigned before the null check, so after a failed load it is
                    // null and isInited() returns false.
                    this.mAudioIndex = it.first
                    if (mAudioIndex != null) {
                        logStartPlayingEvent(suraIndex, ayatIndex)
                        audioIndexLoaded()
                        mLastAudioUri = Uri.parse(it.second.absolutePath)
                        getMAudioPlayer().setDataSource(mLastAudioUri!!)
                        getMAudioPlayer().setOnPreparedListener {
                            start()
                        }
                    } else {
                        failure()
                    }
                }, {
                    Log.e(TAG, it.message, it)
                    failure()
                })
    }

    fun isInited(): Boolean {
        return mAudioIndex != null
    }

    /**
     * Clears the subscribed listeners, so presenters must subscribe again. The next
     * getMAudioPlayer call builds a new player and a new call subscription.
     */
    fun releasePlayer() {
        phoneEventSubscription?.unsubscribe()
        phoneEventSubscription = null
        needRestorePlayingAfterCall = false
        needRestorePlayingAfterMessengerCall = false
        subscribedPresenters.clear()
        getMAudioPlayer().release()
        audioKoranPosition.ayatIndex = -1
        audioKoranPosition.suraIndex = -1
        mAudioPlayer = null
        mAudioIndex = null
    }

    /**
     * 0 means no listening session is being timed. play and start set it, while pause, failure and
     * logStopPlayingEvent clear it.
     */
    private var startPlayingTime = 0L

    /**
     * Resumes the loaded file without reloading it, and logs a start event only when no session is
     * already being timed.
     */
    fun play() {
        Log.d(TAG, "play")
        if (startPlayingTime == 0L) {
            logStartPlayingEvent(audioKoranPosition.suraIndex, audioKoranPosition.ayatIndex)
            startPlayingTime = System.currentTimeMillis()
        }
        getMAudioPlayer().start()
        subscribedPresenters.forEach { it.onStartAudio() }
    }

    fun pause() {
        Log.d(TAG, "pause")
        logStopPlayingEvent()
        startPlayingTime = 0L
        getMAudioPlayer().pause()
        subscribedPresenters.forEach { it.onPauseAudio() }
    }

    /**
     * Example: with lastAyat 7, ayat 3 goes to 4 and plays at once. At ayat 7 it loads the next
     * sura from ayat 1, unless this is the last sura.
     */
    fun next() {
        if (audioKoranPosition.ayatIndex < mAudioIndex!!.lastAyat) {
            audioKoranPosition.ayatIndex++
            loadAudioAndPrepare(indexAyat = audioKoranPosition.ayatIndex, playImmediatly = true)
        } else {
            if (!mAudioIndex!!.isLastSura()) {
                initPlayer(audioKoranPosition.suraIndex + 1, 1)
            }
        }
    }

    /**
     * At ayat 1 this goes to the previous sura's first ayat, not its last.
     */
    fun prev() {
        if (audioKoranPosition.ayatIndex > 1) {
            audioKoranPosition.ayatIndex--
            loadAudioAndPrepare(indexAyat = audioKoranPosition.ayatIndex, playImmediatly = true)
        } else {
            if (!mAudioIndex!!.isFirstSura()) {
                initPlayer(audioKoranPosition.suraIndex - 1, 1)
            }
        }
    }

    /**
     * Maps a seek-bar value to an ayat through the index, and keeps playing only if the player was
     * playing before.
     */
    fun newPosition(position: Int) {
        audioKoranPosition.ayatIndex = mAudioIndex!!.getAyatIndexBySeek(position)
        loadAudioAndPrepare(indexAyat = audioKoranPosition.ayatIndex, playImmediatly = getMAudioPlayer().isPlaying)
    }

    /**
     * Adds the time of all earlier ayats to the offset in the current file, for example 12000 +
     * 2500 = 14500 ms.
     */
    fun getCurrentMills() = mAudioIndex!!.getMillsBeforeAyat(audioKoranPosition.ayatIndex) + getMAudioPlayer().currentPosition.toInt()
    /**
     * Reports the end of the current ayat as buffered, because only that ayat's file is loaded.
     */
    fun getBufferedMills() = mAudioIndex!!.getMillsBeforeAyat(audioKoranPosition.ayatIndex + 1)
    /**
     * Multiplies totalTime by 1000; singleSeekBarUpdate passes totalTime unscaled.
     */
    fun getTotalMills() = mAudioIndex!!.totalTime * 1000
    fun isPlaying() = getMAudioPlayer()?.isPlaying ?: false

    /**
     * Missing preferences fall back to 0 repeats, sura-end behaviour 0, auto-scroll on, speed 1
     * and lock screen off.
     */
    fun refreshAudioSettings() {
        mAudioSettings = AudioSettings(Prefs.getInt(SettingsKeys.REPEAT_AYAT_COUNT.name, 0),
                Prefs.getInt(SettingsKeys.ON_SURA_END_BEHAVIOUR.name, 0),
                Prefs.getBoolean(SettingsKeys.AUTO_SCROLL.name, true),
                Prefs.getFloat(SettingsKeys.SPEED.name, 1f),
                Prefs.getBoolean(SettingsKeys.LOCK_SCREEN.name, false))
        // This only lowers the remaining repeats. For example, an endless count of Int.MAX_VALUE
        // drops to 2 when the setting becomes 2, but a new setting of 5 leaves the count as it is.
        if (mAudioSettings.repeatAyatCount in 0..3 && mAudioSettings.repeatAyatCount < mRepeats) {
            mRepeats = mAudioSettings.repeatAyatCount
        }
        getMAudioPlayer()?.setPlaybackSpeed(mAudioSettings.speed)
    }

    internal fun singleSeekBarUpdate() {
        val curMills = getCurrentMills()
        val bufMills = getBufferedMills()
        subscribedPresenters.forEach {
            it.onPreparedAudio(curMills, bufMills, mAudioIndex!!.totalTime)
        }
    }

    /**
     * Uses the sura from mAudioIndex, not from audioKoranPosition, and logs a start event each
     * time an ayat is loaded.
     */
    private fun loadAudioAndPrepare(indexAyat: Int, playImmediatly: Boolean = false) {
        logStartPlayingEvent(mAudioIndex!!.indexSura, indexAyat)
        interactor.getAudioFile(mAudioIndex!!.indexSura, indexAyat)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    mLastAudioUri = Uri.parse(it.absolutePath)
                    // Pauses the old file before the source changes. Without playImmediatly, the
                    // prepared file just updates the seek bar.
                    getMAudioPlayer().pause()
                    getMAudioPlayer().setDataSource(mLastAudioUri)
                    getMAudioPlayer().setOnPreparedListener {
                        if (playImmediatly) {
                            start()
                        } else {
                            singleSeekBarUpdate()
                        }
                    }
                }, {
                    Log.e(TAG, it.message, it)
                    failure()
                })
    }

    internal fun logStartPlayingEvent(indexSura: Int, indexAyat: Int) {
        val json = JSONObject()
        json.put("Сура", indexSura)
        json.put("Аят", indexAyat)
        AnalyticsService.logEvent(EventsNames.KORAN_AUDIO_PLAY.eventName, json)
    }

    /**
     * Logs only while a session is being timed, and then resets the timer, so a second pause in a
     * row logs nothing.
     */
    private fun logStopPlayingEvent() {
        if (startPlayingTime > 0) {
            val json = JSONObject()
            json.put("Прослушано всего", DateUtils.getDurationByDifference(System.currentTimeMillis() - startPlayingTime))
            AnalyticsService.logEvent(EventsNames.KORAN_AUDIO_PAUSE.eventName, json)
            startPlayingTime = 0
        }
    }
}
