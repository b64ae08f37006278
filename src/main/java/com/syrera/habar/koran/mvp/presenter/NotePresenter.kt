/*
 * Loads and saves the note attached to an ayat through a NoteInteractor, running each Single on
 * the schedulers from RxUtils and passing results to the INoteView. Each subscription is added to
 * the inherited mSubscriptions, and errors are only logged, so the view hears nothing on failure.
 */
package com.syrera.habar.koran.mvp.presenter

import android.util.Log

import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.koran.mvp.interactor.NoteInteractor
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.view.INoteView
import com.syrera.habar.utils.RxUtils

class NotePresenter(private val view: INoteView) : AbstractPresenter(), INotePresenter {
    companion object {
        val TAG = "#HABAR " + NotePresenter::class.java.simpleName
    }

    private val noteInteractor = NoteInteractor()

    override fun getNote(idAyat: Int) {
        mSubscriptions.add(
                noteInteractor.getNote(idAyat)
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                                { view.bindNote(it) },
                                { err -> Log.e(TAG, err.message, err) }
                        )
        )
    }

    override fun saveNote(ayatViewModel: AyatViewModel) {
        mSubscriptions.add(
                noteInteractor.saveNote(ayatViewModel)
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                            {
                                when {
                                    // The save emits a row count; only one or more rows calls
                                    // noteSaved, while zero rows is logged and leaves the view
                                    // unnotified.
                                    it >= 1 -> view.noteSaved()
                                    else -> Log.e(TAG, "0 rows updated on save note")
                                }
                            },
                            { err -> Log.e(TAG, err.message, err) }
                        )
        )
    }

}
