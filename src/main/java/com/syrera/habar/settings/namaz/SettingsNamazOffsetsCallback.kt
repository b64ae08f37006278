/*
 * Declares a single hook for returning from the namaz offsets screen.
 */
package com.syrera.habar.settings.namaz

interface SettingsNamazOffsetsCallback {
    fun onBackFromNamazOffsets()
}
