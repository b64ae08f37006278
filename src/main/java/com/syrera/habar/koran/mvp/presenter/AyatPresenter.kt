/*
 * Presents the ayats of one sura. It keeps the current KoranPosition, asks the interactor for
 * ayats, the sura name and highlight saves as Rx singles, and passes each result to the view.
 * Every subscription goes into mSubscriptions. The koranPosition property must be set before any
 * other method that reads it. Moving to another sura changes the index first and then starts both
 * loads, whose results can arrive in either order.
 */
package com.syrera.habar.koran.mvp.presenter

import android.content.Context
import android.content.Intent
import android.util.Log

import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.interactor.AyatInteractor
import com.syrera.habar.koran.mvp.interactor.IAyatInteractor
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel
import com.syrera.habar.koran.mvp.view.IAyatView
import com.syrera.habar.koran.mvp.view.NoteActivity
import com.syrera.habar.utils.RxUtils

class AyatPresenter(view: IAyatView) : KoranDrawerPresenter(AyatInteractor(), view), IAyatPresenter {

    /**
     * Casts the base class's interactor so the ayat-specific calls can be reached; if it holds
     * another type, a ClassCastException is thrown on construction.
     */
    override val interactor: IAyatInteractor = super.interactor as IAyatInteractor

    override val view: IAyatView = super.view as IAyatView

    /**
     * Reading this before koranPosition is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var mKoranPosition: KoranPosition

    override var koranPosition: KoranPosition
        get() = mKoranPosition
        set(value) {
            mKoranPosition = value
        }

    override fun loadAyats(suraIndex: Int) {
        mSubscriptions.add(interactor.getAyats(suraIndex)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    view.refreshAyats(it)
                }, {
                    Log.e(TAG, it.message, it)
                })
        )
    }

    override fun loadSuraNameByIndex(suraIndex: Int) {
        mSubscriptions.add(interactor.getSuraNameByIndex(suraIndex)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    // copy keeps the sura and ayat indexes and replaces only the name, so a later
                    // save of the position carries the fetched name.
                    mKoranPosition = mKoranPosition.copy(suraName = it)
                    view.refreshHeader(it)
                }, {
                    Log.e(TAG, it.message, it)
                })
        )
    }

    override fun refreshLastViewedPosition(index: Int) {
        // The updated position, not just the index, is handed to the interactor to be stored as
        // last viewed.
        mKoranPosition = mKoranPosition.copy(ayatIndex = index)
        interactor.refreshLastViewedPosition(mKoranPosition)
    }

    override fun toPrevSura() {
        // For example, from suraIndex 5 the position becomes 4, and both the ayats and the name of
        // sura 4 are then requested.
        mKoranPosition = mKoranPosition.copy(suraIndex = mKoranPosition.suraIndex - 1)
        loadAyats(mKoranPosition.suraIndex)
        loadSuraNameByIndex(mKoranPosition.suraIndex)
    }

    override fun toNextSura() {
        mKoranPosition = mKoranPosition.copy(suraIndex = mKoranPosition.suraIndex + 1)
        loadAyats(mKoranPosition.suraIndex)
        loadSuraNameByIndex(mKoranPosition.suraIndex)
    }

    /**
     * Returns synchronously, so the caller waits on the interactor's lookup.
     */
    override fun getHighlightsOfAyat(idAyat: Int): HighlightViewModel? = interactor.getHighlightsOfAyat(idAyat)

    override fun saveHighlight(id: Int, koranVariant: KoranVariantRepository.Companion.Types, startPosition: Int, endPosition: Int) {
        // The Types value is first resolved to a variant through the interactor. On success, the
        // view receives the saved highlights, split into arabic, translation and translit lists.
        mSubscriptions.add(interactor.saveHighlight(id, interactor.getKoranVariantByType(koranVariant), startPosition, endPosition)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    view.highlightSaved(it)
                    Log.d(TAG, "highlights (${it.arabic.size} - ${it.translation.size} - ${it.translit.size}) saved in db")
                }, {
                    Log.d(TAG, it.message, it)
                })
        )
    }

    override fun openNoteActivity(context: Context, ayat: AyatViewModel) {
        val noteIntent = Intent(context, NoteActivity::class.java)
        // putExtra with an AyatViewModel needs the model to be Serializable or Parcelable.
        noteIntent.putExtra("KEY_AYAT", ayat)
        noteIntent.putExtra("KEY_SURA_INDEX", mKoranPosition.suraIndex)
        context.startActivity(noteIntent)
    }

    /**
     * Forwards straight to the view and changes no presenter state.
     */
    override fun ayatMenuOpened(position: Int) = view.ayatMenuOpened(position)

}
