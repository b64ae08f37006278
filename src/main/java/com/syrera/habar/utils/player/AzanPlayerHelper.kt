package com.syrera.habar.utils.player

import com.github.piasy.rxandroidaudio.PlayConfig
import com.github.piasy.rxandroidaudio.RxAudioPlayer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

/**
 * Azan player helper. Helps control the RxAudioPlayer
 */
object AzanPlayerHelper {
    /**
     * The azan Player
     */
    val player: RxAudioPlayer by lazy { RxAudioPlayer.getInstance() }
    /**
     * Player disposable to dispose the play subscription when stopping the player
     */
    private var playerDisposable: Disposable? = null
    /**
     * The currently playing azan name
     */
    var name:String? = null
    fun stopPlay() {
        playerDisposable?.dispose()
        player.stopPlay()
    }
    fun play(playConfig: PlayConfig, songName:String): Disposable? {
        // Ends any earlier playback and its subscription first, so only one azan plays and name
        // matches it.
        stopPlay()
        name = songName
        // AzanPlayerPlayEvent is posted on the main thread for each emission. Errors are only
        // printed.
        playerDisposable = player.play(playConfig)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {   EventBus.getDefault().post(AzanPlayerPlayEvent())},
                        {   it.printStackTrace()})
        return playerDisposable
    }

    /**
     * @return The passed time with minute:seconds format
     */
    fun currentTime(): String {
        // Returns an empty string while the player has no MediaPlayer.
        player.mediaPlayer ?: return ""
        return player.mediaPlayer.currentPosition.millToTime()
    }

    /**
     * @return how much time left from the song time with minute:seconds format
     */
    fun toEnd(): String {
        player.mediaPlayer ?: return ""
        return (player.mediaPlayer.duration - player.mediaPlayer.currentPosition).millToTime()
    }

    /**
     * @return The full time for the song with minute:seconds format
     */
    fun allTime(): String {
        player.mediaPlayer ?: return ""
        return player.mediaPlayer.duration.millToTime()
    }

    /**
     * Convert milliseconds to [hours:]minutes:seconds
     */
    private fun Int.millToTime(): String {
        // Example: 3,725,000 ms gives hours 1, minutes 2 and seconds 5, so "1:2:05". Only seconds
        // are zero-padded, and hours appear only when above zero.
        val hours = this / TimeUnit.HOURS.toMillis(1)
        val minutes = this % TimeUnit.HOURS.toMillis(1) / TimeUnit.MINUTES.toMillis(1)
        val seconds = this % TimeUnit.HOURS.toMillis(1) % TimeUnit.MINUTES.toMillis(1) / 1000
        return "${if (hours>0) "$hours:" else ""}$minutes:${if (seconds< 10) "0$seconds" else "$seconds"}"
    }
}
