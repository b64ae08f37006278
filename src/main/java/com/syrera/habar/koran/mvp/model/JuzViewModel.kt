/*
 * Immutable data class pairing a juz index with a KoranPosition and an Arabic sura name.
 */
package com.syrera.habar.koran.mvp.model

import com.syrera.habar.koran.KoranPosition

data class JuzViewModel(val index: Int, val koranPosition: KoranPosition, val arabicSuraName: String) {
    companion object {
        val TAG = "#HABAR ${JuzViewModel::class.java.simpleName}"
    }
}
