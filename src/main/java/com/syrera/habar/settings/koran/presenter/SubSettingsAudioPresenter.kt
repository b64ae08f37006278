/*
 * Keeps the Koran audio settings in Prefs and shows them on the settings view. Each save writes
 * one value and then, except for the lock-screen setting, tells the shared audio player manager
 * that settings changed. It then rebuilds the whole view from Prefs, so the view shows what was
 * actually stored.
 */
package com.syrera.habar.settings.koran.presenter

import android.os.Bundle
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.koran.KoranAudioPlayerManager
import com.syrera.habar.settings.koran.view.ISubSettingsAudioView
import com.pixplicity.easyprefs.library.Prefs

class SubSettingsAudioPresenter(
    val view: ISubSettingsAudioView
) : AbstractPresenter(), ISubSettingsAudioPresenter {

    companion object {
        val TAG = "#HABAR ${SubSettingsAudioPresenter::class.java.simpleName}"

        /**
         * Prefs keys are the constant names, such as "AUTO_SCROLL", so renaming a constant orphans
         * values already saved. This class neither reads nor writes SPEED.
         */
        enum class SettingsKeys {
            REPEAT_AYAT_COUNT,
            ON_SURA_END_BEHAVIOUR,
            AUTO_SCROLL,
            SPEED,
            LOCK_SCREEN
        }

        /**
         * The stored code is i. renderView's default of 0 therefore means NEXT_SURA when nothing
         * has been saved yet.
         */
        enum class OnSuraEndBehaviour(val i: Int) {
            NEXT_SURA(0),
            NO_ACTION(1)
        }
    }

    private val audioManager = KoranAudioPlayerManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        renderView()
    }

    private fun renderView() {
        // When nothing has been saved, the defaults apply: repeat count 0, end-of-sura code 0,
        // auto-scroll on and lock screen off.
        view.setupSettings(
            Prefs.getInt(SettingsKeys.REPEAT_AYAT_COUNT.name, 0),
            Prefs.getInt(SettingsKeys.ON_SURA_END_BEHAVIOUR.name, 0),
            Prefs.getBoolean(SettingsKeys.AUTO_SCROLL.name, true),
            Prefs.getBoolean(SettingsKeys.LOCK_SCREEN.name, false),
        )
    }

    override fun saveAutoscroll(autoscroll: Boolean) {
        Prefs.putBoolean(SettingsKeys.AUTO_SCROLL.name, autoscroll)
        audioManager.settingsUpdated()
        renderView()
    }

    /**
     * Unlike the other saves, this one does not call settingsUpdated, so the audio manager is not
     * told about the change.
     */
    override fun saveLockScreen(lockScreen: Boolean) {
        Prefs.putBoolean(SettingsKeys.LOCK_SCREEN.name, lockScreen)
        renderView()
    }

    override fun saveRepeatAyat(code: Int) {
        Prefs.putInt(SettingsKeys.REPEAT_AYAT_COUNT.name, code)
        audioManager.settingsUpdated()
        renderView()
    }

    override fun saveOnSuraEndBehaviour(code: Int) {
        Prefs.putInt(SettingsKeys.ON_SURA_END_BEHAVIOUR.name, code)
        audioManager.settingsUpdated()
        renderView()
    }
}
