/*
 * A sliding audio-player panel that inflates its own layout and binds seek bars, time labels and
 * buttons. The current AudioPlayerStates value drives the play/pause icon and the loading and
 * error views. Playback actions go out through the optional listener. Settings toggles for speed,
 * repeats, autoscroll and volume go through a KoranPlayerViewInteractor, and each icon is
 * refreshed from the value it returns. The owner feeds playback data back in through refreshTotal,
 * refreshProgress and state. Progress pushed from outside is ignored while the user drags the seek
 * bar, and open and close slide the panel in and out.
 */
package com.syrera.habar.koran.mvp.view

import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.koran.mvp.presenter.KoranPlayerViewInteractor
import com.syrera.habar.settings.koran.view.SubSettingsAudioActivity
import com.syrera.habar.utils.HabarUtils
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import instruments.extensions.bindView
import org.jetbrains.anko.onClick
import java.util.Formatter
import java.util.Locale

class KoranPlayerView : ConstraintLayout {
    /**
     * All three constructors run the same init block, so the view behaves the same whether built
     * from code or from XML.
     */
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * Each panel gets its own interactor, which is the only source of speed, repeat, autoscroll
     * and volume values shown here.
     */
    private val interactor: KoranPlayerViewInteractor = KoranPlayerViewInteractor()

    // Suppresses progress updates from the player while the user drags the seek bar
    private var isSeekBlocked: Boolean = false
    /**
     * Holds the last seek bar value reported during a drag; it is the position sent to the
     * listener when the drag ends.
     */
    private var lastTrackedPosition: Int = 0
    /**
     * Every callback uses a safe call, so with no listener set, user actions still change local
     * state but go nowhere else.
     */
    var listener: OnPlayerEventsListener? = null

    private val seekBar: SeekBar by bindView(R.id.koran_audio_player_seek)
    private val soundSeekBar: SeekBar by bindView(R.id.koran_audio_player_sound_seek)
    private val currentTimeTv: TextView by bindView(R.id.koran_audio_player_position)
    private val totalTimeTv: TextView by bindView(R.id.koran_audio_player_duration)
    private val progressView: View by bindView(R.id.koran_audio_player_pb)
    private val errorView: View by bindView(R.id.koran_audio_player_error)
    private val koranVariantTv: TextView by bindView(R.id.koran_audio_player_audio_variant_text)
    private val positionTv: TextView by bindView(R.id.koran_audio_player_position_text)
    private val playPauseBtn: ImageButton by bindView(R.id.koran_audio_player_play_pause)
    private val prevBtn: ImageButton by bindView(R.id.koran_audio_player_previous)
    private val nextBtn: ImageButton by bindView(R.id.koran_audio_player_next)
    private val settingsSpeedBtn: ImageButton by bindView(R.id.koran_audio_player_settings_speed_btn)
    private val settingsRepeatsBtn: ImageButton by bindView(R.id.koran_audio_player_settings_repeat_btn)
    private val settingsAutoscrollBtn: ImageButton by bindView(R.id.koran_audio_player_settings_autoscroll_btn)
    private val settingsDetailsBtn: ImageButton by bindView(R.id.koran_audio_player_settings_details_btn)

    /**
     * The setter calls refreshState on each assignment, but the LOADING initial value bypasses it,
     * which is why init calls refreshState itself.
     */
    var state = AudioPlayerStates.LOADING
        set(value) {
            field = value
            refreshState()
        }


    init {
        // The layout must be inflated before any bound view is touched, including by refreshState
        // on the next line.
        inflate(context, R.layout.view_koran_audio_player, this)
        refreshState()

        refreshAutoscroll(interactor.currentAutoscroll)
        refreshRepeats(interactor.currentRepeatIndex)
        refreshSpeed(interactor.currentSpeed)

        // Seek bar values are milliseconds because refreshTotal sets max to the duration.
        // onProgressChanged fires for user and programmatic changes alike, so the time label
        // follows both.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, position: Int, byUser: Boolean) {
                lastTrackedPosition = position
                currentTimeTv.text = formatMs(position.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeekBlocked = true
            }

            // The chosen position is reported first, and only then are outside progress updates
            // let through again, so a stale update cannot overwrite it in between.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                listener?.onNewPosition(lastTrackedPosition, true)
                isSeekBlocked = false
            }

        })

        soundSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) { }
            override fun onStopTrackingTouch(seekBar: SeekBar?) { }

            override fun onProgressChanged(seekBar: SeekBar?, percent: Int, byUser: Boolean) {
                if(byUser) { interactor.changeSound(percent) }
            }

        })

        // This assignment is not by the user, so the listener above does not pass the value back
        // into changeSound.
        soundSeekBar.setProgress(interactor.getSound())

        // RUNNING becomes PAUSED. RUNNING_BEFORE_STOP only reports a stop and leaves state for the
        // owner to change. Any other state, including LOADING and FAILED, becomes RUNNING. State
        // is set before the callback, so the icon changes first.
        playPauseBtn.onClick {
            when(state) {
                AudioPlayerStates.RUNNING -> {
                    state = AudioPlayerStates.PAUSED
                    listener?.onPausePlay()
                }
                AudioPlayerStates.RUNNING_BEFORE_STOP -> {
                    listener?.onStopPlay()
                }
                else -> {
                    state = AudioPlayerStates.RUNNING
                    listener?.onStartPlay()
                }
            }
        }

        prevBtn.onClick { listener?.onPrev() }
        nextBtn.onClick { listener?.onNext() }

        // toggleRepeatAyat returns the new repeat index, and that index picks the icon.
        settingsRepeatsBtn.onClick {
            refreshRepeats(interactor.toggleRepeatAyat())
            Toaster.shortToast(context.getString(R.string.KoranSettingsAudioRepeatsChanged))
            listener?.onSettingsChanged()
        }

        settingsAutoscrollBtn.onClick {
            val isAutoscrollAyatNow = interactor.toggleAutoscrollAyat()
            if(isAutoscrollAyatNow) Toaster.shortToast(context.getString(R.string.KoranSettingsAudioAutoscrollChangedOn))
            else Toaster.shortToast(context.getString(R.string.KoranSettingsAudioAutoscrollChangedOff))
            refreshAutoscroll(isAutoscrollAyatNow)
            listener?.onSettingsChanged()
        }

        settingsSpeedBtn.onClick {
            refreshSpeed(interactor.toggleSpeed())
            Toaster.shortToast(context.getString(R.string.KoranSettingsAudioSpeedChanged))
            listener?.onSettingsChanged()
        }

        settingsDetailsBtn.onClick { context.startActivity(Intent(context, SubSettingsAudioActivity::class.java)) }
    }

    /**
     * This matches exact float values; a speed other than these four leaves the previous icon in
     * place.
     */
    private fun refreshSpeed(currentSpeed: Float) {
        when(currentSpeed) {
            0.5f -> settingsSpeedBtn
                    .setImageResource(R.drawable.ic_koran_player_speed_slow)

            1.0f -> settingsSpeedBtn
                    .setImageResource(R.drawable.ic_koran_player_speed_normal)

            1.5f -> settingsSpeedBtn
                    .setImageResource(R.drawable.ic_koran_player_speed_fast)

            2.0f -> settingsSpeedBtn
                    .setImageResource(R.drawable.ic_koran_player_speed_xfast)
        }
    }

    /**
     * Indexes 0 to 3 have their own icons, and index 4, anything larger and any negative value all
     * show the infinity icon.
     */
    private fun refreshRepeats(currentRepeatIndex: Int) {
        when(currentRepeatIndex) {
            0 -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_never)

            1 -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_one)

            2 -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_two)

            3 -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_three)

            4 -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_infinity)

            else -> settingsRepeatsBtn.setImageResource(R.drawable.ic_koran_player_repeat_infinity)
        }
    }

    private fun refreshAutoscroll(currentAutoscrollAyat: Boolean) {
        when {
            currentAutoscrollAyat -> settingsAutoscrollBtn
                    .setImageResource(R.drawable.ic_koran_player_autoscroll_on)

            !currentAutoscrollAyat -> settingsAutoscrollBtn
                    .setImageResource(R.drawable.ic_koran_player_autoscroll_off)
        }
    }

    /**
     * initSettings runs first so that values changed elsewhere, such as in the details activity,
     * are re-read before the icons are redrawn.
     */
    fun refreshAllSettingsFields() {
        Log.d(TAG, "refreshAllSettingsFields")
        interactor.initSettings()
        refreshSpeed(interactor.currentSpeed)
        refreshRepeats(interactor.currentRepeatIndex)
        refreshAutoscroll(interactor.currentAutoscroll)
    }

    /**
     * Volume is re-synced on each open. The panel starts 150dp below its place and slides to 0
     * over 200 ms.
     */
    fun open() {
        soundSeekBar.progress = interactor.getSound()
        translationY = HabarUtils.dpToPixels(150f, resources)
        makeVisible()
        animate().translationY(0f)
                .setDuration(200)
                .start()
    }

    /**
     * This moves 110dp relative to the current offset. The end action hides the view and resets
     * translation so the next open starts from a known value. onClose is called right away, not
     * when the animation ends.
     */
    fun close() {
        animate().translationYBy(HabarUtils.dpToPixels(110f, context.resources))
                .setDuration(200)
                .withEndAction { makeGone(); translationY = 0f }
                .start()

        listener?.onClose()
    }

    /**
     * LOADING and FAILED leave the play/pause icon as it was and only switch the progress and
     * error views.
     */
    private fun refreshState() {
        when(state) {
            AudioPlayerStates.LOADING -> {
                progressView.makeVisible()
                errorView.makeGone()
            }
            AudioPlayerStates.RUNNING -> {
                playPauseBtn.setImageResource(R.drawable.ic_koran_player_pause)
                progressView.makeGone()
                errorView.makeGone()

            }
            AudioPlayerStates.RUNNING_BEFORE_STOP -> {
                playPauseBtn.setImageResource(R.drawable.ic_koran_player_stop)
                progressView.makeGone()
                errorView.makeGone()
            }
            AudioPlayerStates.PAUSED -> {
                playPauseBtn.setImageResource(R.drawable.ic_koran_player_play)
                progressView.makeGone()
                errorView.makeGone()
            }
            AudioPlayerStates.FAILED -> {
                errorView.makeVisible()
                progressView.makeGone()
            }
        }
    }

    /**
     * Both values are milliseconds. The buffered amount is shown as the secondary progress.
     */
    fun refreshProgress(progressMills: Int, bufferedMills: Int) {
        if(isSeekBlocked) return

        seekBar.progress = progressMills
        seekBar.secondaryProgress = bufferedMills
        currentTimeTv.text = formatMs(progressMills.toLong())
    }

    /**
     * Sets the seek bar range in milliseconds. It should come before refreshProgress, because
     * SeekBar clamps progress to max.
     */
    fun refreshTotal(durationMills: Int) {
        seekBar.max = durationMills
        totalTimeTv.text = formatMs(durationMills.toLong())
    }

    fun setSuraNameAndKoranVariant(positionText: String, koranVariant: String) {
        positionTv.text = positionText
        koranVariantTv.text = koranVariant
    }

    /**
     * For 3725000 ms, seconds is 3725000 % 60000 = 5000, giving 5; minutes is 3725000 % 3600000 =
     * 125000, giving 2; hours is 1. The result is "1:02:05". For 65000 ms the result is "01:05".
     * Hours wrap every 24 hours because of the modulo, and any negative input gives "--:--".
     */
    fun formatMs(ms: Long): String {
        val sb: StringBuilder = StringBuilder()
        val formatter: Formatter = Formatter(sb, Locale.getDefault())
        if (ms < 0)
            return "--:--"

        val seconds = ms % (1000 * 60) / 1000
        val minutes = ms % ((1000 * 60) * 60) / (1000 * 60)
        val hours = ms % (1000 * 60 * 60 * 24) / (1000 * 60 * 60)
        sb.setLength(0)

        return if (hours > 0)
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else
            formatter.format("%02d:%02d", minutes, seconds).toString()
    }

    companion object {
        /**
         * Tag for the debug log in refreshAllSettingsFields.
         */
        val TAG = "#HABAR " + KoranPlayerView::class.java.simpleName

        /**
         * RUNNING_BEFORE_STOP shows a stop icon instead of pause, and pressing the button in that
         * state only asks the listener to stop.
         */
        enum class AudioPlayerStates {
            PAUSED, RUNNING, RUNNING_BEFORE_STOP, LOADING, FAILED
        }
    }
}
