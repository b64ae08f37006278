/*
 * An immutable set of playback options: ayat repeat count, sura-end behaviour code, auto-scroll,
 * speed and screen lock.
 */
package com.syrera.habar.koran.mvp.model

data class AudioSettings(
    val repeatAyatCount: Int,
    val onSuraEndBehaviour: Int,
    val autoScroll: Boolean,
    val speed: Float, // скорость воспроизведения
    val lockScreen: Boolean
)
