/*
 * Declares one callback that a host implements to open the offsets page.
 */
package com.syrera.habar.settings.namaz

interface SettingsNamazCallbackListener {
    fun openOffsetsPage()
}
