/*
 * Presenter contract for saving audio playback settings: two flags and two choices passed as
 * integer codes.
 */
package com.syrera.habar.settings.koran.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ISubSettingsAudioPresenter : IPresenter {
    fun saveAutoscroll(autoscroll: Boolean)
    fun saveOnSuraEndBehaviour(code: Int)
    fun saveLockScreen(lockScreen: Boolean)
    fun saveRepeatAyat(code: Int)
}
