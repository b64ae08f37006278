/*
 * Immutable data class pairing an ayat id with a KoranPosition and an Arabic sura name.
 */
package com.syrera.habar.koran.mvp.model

import com.syrera.habar.koran.KoranPosition

data class DrawerAyatViewModel(val idAyat: Int, val koranPosition: KoranPosition, val arabicSuraName: String) {
    companion object {
        val TAG = "#HABAR ${DrawerAyatViewModel::class.java.simpleName}"
    }
}
