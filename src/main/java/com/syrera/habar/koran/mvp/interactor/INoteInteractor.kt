/*
 * Contract for reading an ayat's note as text and saving the note held in an ayat view model.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.koran.mvp.model.AyatViewModel
import rx.Single

interface INoteInteractor {
    fun getNote(idAyat:Int): Single<String>
    fun saveNote(ayatViewModel: AyatViewModel): Single<Int>
}
