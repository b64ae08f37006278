/*
 * Loads the posts for one tag and hands them to the view as LentPostViewModel items. The
 * interactor's Single runs through the shared RxUtils schedulers, and each entry is wrapped before
 * ILentTagListView.lentLoaded receives the list.
 */
package com.syrera.habar.lent.list.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.interactor.LentTagsListInteractor
import com.syrera.habar.lent.list.view.ILentTagListView
import com.syrera.habar.utils.RxUtils

class LentTagListPresenter(private val view: ILentTagListView) : AbstractPresenter(), ILentTagListPresenter {

    companion object {
        val TAG = "#HABAR " + LentTagListPresenter::class.java.simpleName
    }

    private val interactor = LentTagsListInteractor()

    override fun loadPostsByTag(tag: String) {
        interactor.loadPostsByTag(tag)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ news ->
                    val newsVM = news.map { LentPostViewModel(it) }
                    view.lentLoaded(newsVM)
                }, {
                    // On failure the view receives nothing and keeps whatever it showed before;
                    // the error is only logged.
                    Log.e(TAG, it.message, it)
                })
    }
}
