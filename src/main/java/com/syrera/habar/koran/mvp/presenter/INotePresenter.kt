/*
 * Declares a presenter that loads and saves the note of one ayat.
 */
package com.syrera.habar.koran.mvp.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.koran.mvp.model.AyatViewModel

interface INotePresenter: IPresenter {

    fun getNote(idAyat: Int)

    fun saveNote(ayatViewModel: AyatViewModel)

}
