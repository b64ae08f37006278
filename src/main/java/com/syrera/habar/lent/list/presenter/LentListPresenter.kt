/*
 * Loads the first feed page, ten posts from offset 0, through LentListInteractor. It maps each
 * news item to a LentPostViewModel and hands the list to the view. A failure is only logged.
 */
package com.syrera.habar.lent.list.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.interactor.LentListInteractor
import com.syrera.habar.lent.list.view.ILentListView
import com.syrera.habar.utils.RxUtils

class LentListPresenter(val view: ILentListView)
    : AbstractPresenter()
    , ILentListPresenter {

    companion object {
        val TAG = "#HABAR " + LentListPresenter::class.java.simpleName
    }

    private val interactor = LentListInteractor()

    /**
     * On error the view gets no callback, so it keeps whatever it showed before.
     */
    override fun loadFirstLentPosts() {
        interactor
                .loadLentPortion(0, 10)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ responce ->
                    view.lentLoaded(responce.news.map { LentPostViewModel(it) })
                }, { e ->
                    Log.e(TAG, e.message, e)
                })
    }
}
