/*
 * Receives audio options to display: repeat count, sura-end behaviour, auto-scroll, lock screen.
 */
package com.syrera.habar.settings.koran.view

interface ISubSettingsAudioView {
    fun setupSettings(repeatAyatCount: Int, onSuraEndBehaviour: Int, autoScroll: Boolean, lockScreen: Boolean)
}
