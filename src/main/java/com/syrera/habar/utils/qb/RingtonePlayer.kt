package com.syrera.habar.utils.qb

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.support.annotation.RawRes
import android.util.Log

/**
 * Plays a raw sound (e.g. the dialling beep) or, without one, the device's ringtone, on the
 * ringtone stream.
 */
class RingtonePlayer(private val context: Context?, @RawRes private val resId: Int? = null) {
    private var mediaPlayer: MediaPlayer? = null

    fun play(looping: Boolean) {
        val context = context ?: return
        stop()
        try {
            mediaPlayer = MediaPlayer().apply {
                if (resId != null) {
                    val fd = context.resources.openRawResourceFd(resId)
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    fd.close()
                } else {
                    setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                }
                setAudioStreamType(AudioManager.STREAM_RING)
                isLooping = looping
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("RingtonePlayer", "cannot play", e)
            stop()
        }
    }

    fun stop() {
        mediaPlayer?.apply {
            try {
                stop()
            } catch (ignored: IllegalStateException) {
            }
            release()
        }
        mediaPlayer = null
    }
}
