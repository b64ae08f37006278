/*
 * Callbacks for audio player controls: play state, track moves, settings, and seeking.
 */
package com.syrera.habar.koran.mvp.view

interface OnPlayerEventsListener {
    fun onStartPlay()
    fun onStopPlay()
    fun onPausePlay()
    fun onNext()
    fun onPrev()
    fun onClose()
    fun onSettingsChanged()
    /**
     * fromUser tells a seek made by the user apart from position changes made in code.
     */
    fun onNewPosition(position: Int, fromUser: Boolean)
}
