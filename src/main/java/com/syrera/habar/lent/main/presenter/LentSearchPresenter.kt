/*
 * Connects the search view to LentSearchInteractor for user and tag search and for subscribing.
 * Searches use Single schedulers, while subscribe and unsubscribe use RxUtils.applySchedulers
 * because their interactor calls return a different stream type. Every failure is only logged
 * under TAG. On success the view is notified with the same idUser that was passed in, so the view
 * can update the matching row.
 */
package com.syrera.habar.lent.main.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.main.interactor.LentSearchInteractor
import com.syrera.habar.lent.main.view.ILentSearchView
import com.syrera.habar.utils.RxUtils

class LentSearchPresenter(val view: ILentSearchView) : AbstractPresenter(), ILentSearchPresenter {

    companion object {
        val TAG = "#HABAR " + LentSearchPresenter::class.java.simpleName
    }

    private val interactor = LentSearchInteractor()

    override fun searchUsers(searchStr: String) {
        // With an empty searchStr the view receives every local user except the current one.
        interactor.searchUsersInDb(searchStr).compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.foundSubscriptions(it) }, { Log.e(TAG, it.message, it) })
    }

    override fun searchTags(searchStr: String) {
        interactor.searchTags(searchStr).compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.foundTags(it) }, { Log.e(TAG, it.message, it) })
    }

    override fun searchByTag(searchStr: String) {
    }

    override fun subscribe(idUser: Int) {
        // view.subscribed runs for each value the stream emits, using the idUser captured here and
        // not the emitted value.
        interactor.subscribe(idUser)
                .compose(RxUtils.applySchedulers())
                .subscribe({ view.subscribed(idUser) }, { Log.e(TAG, it.message, it) })
    }

    override fun unsubscribe(idUser: Int) {
        interactor.unsubscribe(idUser)
                .compose(RxUtils.applySchedulers())
                .subscribe({ view.unsubscribed(idUser) }, { Log.e(TAG, it.message, it) })
    }
}
