/*
 * Each play() first calls stop(), so one instance holds at most one MediaPlayer, and a new sound
 * replaces the old one. stop() also cleans up when setup fails. Without a context nothing happens.
 */
package com.syrera.habar.utils.qb

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.support.annotation.RawRes
import android.util.Log
import com.syrera.habar.utils.SharedPrefsHelper

/**
 * Plays a raw sound (e.g. the dialling beep) or, without one, the incoming-call sound that the
 * notification settings choose (the device's ringtone by default), on the ringtone stream.
 */
class RingtonePlayer(private val context: Context?, @RawRes private val resId: Int? = null) {
    private var mediaPlayer: MediaPlayer? = null

    fun play(looping: Boolean) {
        val context = context ?: return
        stop()
        val prefs = SharedPrefsHelper.getInstance()
        // A raw sound always plays. The chosen ringtone is skipped when call_audio_enabled is off,
        // and that setting counts as on when unset.
        if (resId == null && !prefs.get("call_audio_enabled", true)) return
        try {
            mediaPlayer = MediaPlayer().apply {
                if (resId != null) {
                    // A raw resource is read as a descriptor with offset and length. The
                    // descriptor is closed once setDataSource has been handed the data.
                    val fd = context.resources.openRawResourceFd(resId)
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    fd.close()
                } else {
                    // A stored ringtone_call URI wins over the device's default ringtone.
                    setDataSource(context, if (prefs.has("ringtone_call")) Uri.parse(prefs.get<String>("ringtone_call"))
                            else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                }
                // The stream type must be set before prepare() to take effect.
                setAudioStreamType(AudioManager.STREAM_RING)
                isLooping = looping
                // prepare() is synchronous, so any setup failure lands in the catch below.
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("RingtonePlayer", "cannot play", e)
            // Releases the half-built player and clears the field.
            stop()
        }
    }

    fun stop() {
        mediaPlayer?.apply {
            // stop() throws IllegalStateException on a player that never got prepared; ignoring it
            // lets release() still run.
            try {
                stop()
            } catch (ignored: IllegalStateException) {
            }
            release()
        }
        mediaPlayer = null
    }
}
