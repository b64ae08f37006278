/*
 * Holds the Koran player's repeat, autoscroll and speed settings and changes the device media
 * volume for the player view. The three settings fields start from the values stored in Prefs, and
 * each toggle steps its value, writes it back to Prefs and then calls settingsUpdated on the
 * shared audio player manager. Volume is handled as a percentage of the music stream's maximum,
 * read and written through the system AudioManager.
 */
package com.syrera.habar.koran.mvp.presenter

import android.content.Context
import android.media.AudioManager

import com.syrera.habar.HabarApp
import com.syrera.habar.koran.KoranAudioPlayerManager
import com.syrera.habar.settings.koran.presenter.SubSettingsAudioPresenter
import com.pixplicity.easyprefs.library.Prefs

class KoranPlayerViewInteractor {
    companion object {
        val TAG = "#HABAR " + KoranPlayerViewInteractor::class.java.simpleName
    }

    private val audioManager = KoranAudioPlayerManager.getInstance()
    var currentRepeatIndex = Prefs.getInt(SubSettingsAudioPresenter.Companion.SettingsKeys.REPEAT_AYAT_COUNT.name, 0)
    var currentAutoscroll = Prefs.getBoolean(SubSettingsAudioPresenter.Companion.SettingsKeys.AUTO_SCROLL.name, true)
    var currentSpeed = Prefs.getFloat(SubSettingsAudioPresenter.Companion.SettingsKeys.SPEED.name, 1.0f)

    /**
     * Re-reads all three settings from Prefs with the same defaults as the field initializers, so
     * values changed elsewhere are picked up.
     */
    fun initSettings() {
        currentRepeatIndex = Prefs.getInt(SubSettingsAudioPresenter.Companion.SettingsKeys.REPEAT_AYAT_COUNT.name, 0)
        currentAutoscroll = Prefs.getBoolean(SubSettingsAudioPresenter.Companion.SettingsKeys.AUTO_SCROLL.name, true)
        currentSpeed = Prefs.getFloat(SubSettingsAudioPresenter.Companion.SettingsKeys.SPEED.name, 1.0f)
    }

    /**
     * Maps a percentage onto the music stream's volume steps, truncating: level 50 with a maximum
     * of 15 gives 7.5, set as 7. Flags 0 shows no system volume UI.
     */
    fun changeSound(level: Int) {
        val audioSystemService = Context.AUDIO_SERVICE
        val context = HabarApp.getInstance()
        val audioSystem = context.getSystemService(audioSystemService) as AudioManager
        val max = audioSystem.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val toChange = level.toFloat() / 100 * max
        audioSystem.setStreamVolume(AudioManager.STREAM_MUSIC, toChange.toInt(), 0)
    }

    /**
     * Inverse of changeSound, truncated to an integer percent: volume 7 of 15 gives 46, so a
     * set-then-get round trip can return less than the level passed in.
     */
    fun getSound(): Int {
        val audioSystemService = Context.AUDIO_SERVICE
        val context = HabarApp.getInstance()
        val audioSystem = context.getSystemService(audioSystemService) as AudioManager
        val max = audioSystem.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val actual = audioSystem.getStreamVolume(AudioManager.STREAM_MUSIC)
        return (actual.toFloat() / max * 100).toInt()
    }

    fun toggleRepeatAyat(): Int {
        // Cycles 0, 1, 2, 3, 4 and back to 0, so a value of 4 becomes 0.
        currentRepeatIndex = (currentRepeatIndex + 1) % 5
        Prefs.putInt(SubSettingsAudioPresenter.Companion.SettingsKeys.REPEAT_AYAT_COUNT.name, currentRepeatIndex)
        audioManager.settingsUpdated()
        return currentRepeatIndex
    }

    fun toggleAutoscrollAyat(): Boolean {
        currentAutoscroll = !currentAutoscroll
        Prefs.putBoolean(SubSettingsAudioPresenter.Companion.SettingsKeys.AUTO_SCROLL.name, currentAutoscroll)
        audioManager.settingsUpdated()
        return currentAutoscroll
    }

    fun toggleSpeed(): Float {
        // Steps through 0.5, 1.0, 1.5, 2.0 and wraps back to 0.5
        currentSpeed = (currentSpeed + 0.5f) % 2.5f
        // Catches the wrap: 2.0 plus 0.5 is 2.5, which mod 2.5 is 0, so the speed is set to 0.5.
        if (currentSpeed < 0.5f) {
            currentSpeed = 0.5f
        }
        Prefs.putFloat(SubSettingsAudioPresenter.Companion.SettingsKeys.SPEED.name, currentSpeed)
        audioManager.settingsUpdated()
        return currentSpeed
    }
}
