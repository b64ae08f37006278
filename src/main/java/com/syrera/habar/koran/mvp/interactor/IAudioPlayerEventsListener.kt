/*
 * Callbacks a player sends to its listener when audio is prepared, started, paused, restarted or
 * fails, and when an audio index has loaded.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.koran.mvp.model.AudioIndex

interface IAudioPlayerEventsListener {
    fun onPreparedAudio(currentMills:Int, bufferedMills:Int, totalMills:Int)
    fun onStartAudio()
    fun onPauseAudio()
    fun onRestartAudio()
    fun onFailureAudio()
    fun onAudioIndexLoaded(audioIndex: AudioIndex)
}
