/*
 * Callbacks a presenter uses to drive the ayat reading screen, added to the shared drawer
 * callbacks.
 */
package com.syrera.habar.koran.mvp.view

import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel

interface IAyatView: IKoranDrawerView{
    fun refreshAyats(list: List<AyatViewModel>)
    fun refreshHeader(suraName: String)
    fun toNextSura()
    fun toPrevSura()
    fun ayatMenuOpened(position: Int)
    fun highlightSaved(highlights: HighlightViewModel)
}
