/*
 * Provides a compound view that records a voice clip into a file and then lets the user play it
 * back, with a waveform and a timer, before sending, cancelling or removing it. Callers assign
 * file and eventListener and then call startRecording. The stop button moves mode from RECORD to
 * PLAY, and destroy picks its cleanup by that mode. Playback state lives in player and
 * playerProgressExecutor. Every teardown path shuts down the executor and sets both to null, so
 * the next play press builds a fresh MediaPlayer.
 */
package com.syrera.habar.chat

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.SystemClock
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater

import com.syrera.habar.R
import com.syrera.habar.media.AudioRecorder
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible

import kotlinx.android.synthetic.main.view_voice_recorder.view.*

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 *  The view-container has UI elements to record sound.
 */

class VoiceRecorderView : ConstraintLayout {

    /**
     * Each constructor inflates the layout through initViews, so the child views exist before any
     * click handler or startRecording touches them.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initViews(context)
    }

    /**
     * RECORD holds while the recorder runs; PLAY holds after the stop button. destroy stops the
     * recorder in RECORD and releases the player in PLAY.
     */
    enum class Mode {
        RECORD, PLAY
    }

    /**
     * Interface notifies about events in the VoiceRecorderView.
     */
    interface SendPanelViewListener {

        /**
         * Called when a user pressed on the send button.
         */
        fun onSendButtonClicked()

        /**
         * Called when a user pressed on the cancel button.
         */
        fun onCancelButtonClicked()

        /**
         * Called when a user pressed on the remove button.
         */
        fun onRemoveButtonClicked()
    }

    private var player: MediaPlayer? = null
    private var playerProgressExecutor: ScheduledExecutorService? = null

    val audioRecorder = AudioRecorder()
    /**
     * This must be assigned before startRecording or playback; reading an unassigned lateinit
     * property throws.
     */
    lateinit var file: File
    private val uiHandler = Handler()
    var eventListener: SendPanelViewListener? = null

    /**
     * bigSendButton compares against this to ignore send presses in the first second of a
     * recording.
     */
    private var startRecordTime = 0L

    var mode = Mode.RECORD

    /**
     * Hands the target file to the recorder and restarts the on-screen timer from zero.
     */
    fun startRecording() {
        mode = Mode.RECORD
        startRecordTime = SystemClock.elapsedRealtime()
        soundRecordContainer.makeVisible()

        audioRecorder.file = file
        audioRecorder.startRecord()

        startChronometer()
    }

    private fun initViews(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.view_voice_recorder, this)

        smallSendButton.setOnClickListener {
            when (mode) {
                Mode.RECORD -> eventListener?.onSendButtonClicked()
                Mode.PLAY -> eventListener?.onSendButtonClicked()
            }
        }

        // Finalises the recording and freezes the timer, then swaps the record panel for the
        // playback panel.
        stopButton.setOnClickListener {
            stopRecording()
            stopChronometer()
            mode = Mode.PLAY
            soundRecordContainer.visibility = GONE
            soundPlayContainer.visibility = VISIBLE
        }

        // A playing player is paused. A paused player whose position is past 1 ms resumes.
        // Otherwise, with no player or one at position 0, a new player starts. Any exception, such
        // as a failing prepare, tears the player and executor down and resets the icon to play.
        actionButton.setOnClickListener {
            try {
                if (player?.isPlaying == true) {
                    player?.pause()
                    actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
                } else if (player?.isPlaying == false && player!!.currentPosition > 1) {
                    // resume a paused playback instead of starting over
                    player?.start()
                    actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_pause))
                } else
                    startPlayback()
            } catch (e: Exception) {
                playerProgressExecutor?.shutdownNow()
                playerProgressExecutor = null
                player?.release()
                player = null
                actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
            }
        }

        soundTrashButton.setOnClickListener {
            eventListener?.onRemoveButtonClicked()
            soundPlayContainer.visibility = GONE
        }

        // Cancelling discards the recording state and hides the panel before the listener is told.
        cancelLabel.setOnClickListener {
            stopRecording()
            stopChronometer()
            soundRecordContainer.visibility = GONE
            eventListener?.onCancelButtonClicked()
        }

        // The ticker stops and the player is released before the listener is notified, so no
        // playback keeps reading the file after a send.
        smallSendButton.setOnClickListener {
            playerProgressExecutor?.shutdownNow()
            playerProgressExecutor = null
            if (player?.isPlaying == true) {
                player?.stop()
            }
            player?.release()
            player = null
            eventListener?.onSendButtonClicked()
        }

        bigSendButton.setOnClickListener {
            // For example, a press 800 ms after startRecording is ignored, while one at 1500 ms
            // stops the recording and sends.
            if (SystemClock.elapsedRealtime() - startRecordTime > 1000L) {
                stopRecording()
                stopChronometer()
                eventListener?.onSendButtonClicked()
            }
        }
    }

    /**
     * Builds an 80-value waveform from the finished recording and shows its length as mm:ss, so
     * 125 seconds becomes 02:05.
     */
    private fun stopRecording() {
        audioRecorder.stopRecord()

        waveForm.values = audioRecorder.createWaveForm(80)
        val durationInSeconds = audioRecorder.getDurationInSeconds().toInt()
        playChronometer.text = String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60)
    }

    /**
     * Safe to call in either mode. It leaves both panels hidden and the player fields null.
     */
    fun destroy() {
        when (mode) {
            Mode.RECORD -> {
                stopRecording()
                stopChronometer()
            }
            Mode.PLAY -> {
                playerProgressExecutor?.shutdownNow()
                if (player?.isPlaying == true) {
                    player?.stop()
                }
                player?.release()
            }
        }

        player = null
        playerProgressExecutor = null

        soundRecordContainer.makeGone()
        soundPlayContainer.makeGone()
    }

    /**
     * Each call creates a new MediaPlayer. The completion listener resets progress, releases the
     * player and restores the play icon, so the next press starts from the beginning.
     */
    private fun startPlayback() {
        player = MediaPlayer()
        player?.setOnCompletionListener {
            waveForm.progress = 0
            playerProgressExecutor?.shutdownNow()
            playerProgressExecutor = null
            player?.release()
            player = null
            actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
        }

        // An existing executor is reused, so repeated starts never stack a second ticker.
        if (playerProgressExecutor == null)
            playerProgressExecutor = Executors.newSingleThreadScheduledExecutor()
        player?.setDataSource(file.absolutePath)
        // prepare runs synchronously and can throw; the actionButton handler catches that.
        player?.prepare()
        player?.start()
        actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_pause))

        // Ticks every 200 ms on the executor thread; player reads and view updates are posted to uiHandler.
        // Example: position 3000 of 12000 ms gives progress 25.
        playerProgressExecutor?.scheduleAtFixedRate({
            uiHandler.post {
                if (player?.isPlaying == true) {
                    // Falls back to 1 so the division never sees null.
                    val duration = player?.duration ?: 1
                    val position = player?.currentPosition ?: 1
                    val progress = position.toFloat() / duration * 100

                    // Despite the name, this is the elapsed position in seconds: 65000 ms gives
                    // 65, shown as 01:05.
                    val durationInSeconds = position / 1000

                    waveForm.progress = progress.toInt()
                    playChronometer.text =
                        String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60)
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS)
    }

    /**
     * Setting base to the current elapsed time makes the chronometer count up from 00:00.
     */
    private fun startChronometer() {
        chronometer.base = SystemClock.elapsedRealtime()
        chronometer.start()
    }

    private fun stopChronometer() {
        chronometer.stop()
    }
}
