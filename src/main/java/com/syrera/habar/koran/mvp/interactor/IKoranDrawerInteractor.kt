/*
 * Contract shared by the sura and ayat interactors for the side drawer: juz lists, favorites,
 * highlights, viewed ayats and notes, text search, and toggles that change them. Every method
 * returns an RxJava Single.
 */
package com.syrera.habar.koran.mvp.interactor

import com.syrera.habar.koran.mvp.model.DrawerAyatViewModel
import com.syrera.habar.koran.mvp.model.JuzViewModel
import com.syrera.habar.koran.mvp.model.SearchAyatViewModel
import rx.Single

interface IKoranDrawerInteractor {
    fun getJuzes(): Single<List<JuzViewModel>>

    fun getFavorites(): Single<List<DrawerAyatViewModel>>
    /**
     * The Int results of the set and remove methods are whatever the implementation emits; their
     * meaning is not fixed here.
     */
    fun setFavorite(id: Int, isFavorite: Boolean): Single<Int>

    fun getHighlights(): Single<List<DrawerAyatViewModel>>
    fun getViewed(): Single<List<DrawerAyatViewModel>>
    fun getNotes(): Single<List<DrawerAyatViewModel>>

    fun removeHighlights(idAyat: Int): Single<Int>
    fun removeNote(idAyat: Int): Single<Int>

    fun setViewed(id: Int, isViewed: Boolean): Single<Int>

    fun search(text: String): Single<List<SearchAyatViewModel>>


}
