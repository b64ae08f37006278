/*
 * Loads the first page of a user's posts and passes it to the view as view models. The interactor
 * is asked for offset 0 and AbstractLentPostAdapter.POSTS_PORTION_SIZE items, so this page matches
 * the adapter's paging rule.
 */
package com.syrera.habar.lent.list.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.interactor.LentUserListInteractor
import com.syrera.habar.lent.list.view.AbstractLentPostAdapter
import com.syrera.habar.lent.list.view.ILentUserListView
import com.syrera.habar.utils.RxUtils

class LentUserListPresenter(val view: ILentUserListView) : AbstractPresenter(), ILentUserListPresenter {

    companion object {
        val TAG = "#HABAR " + LentUserListPresenter::class.java.simpleName
    }

    private val interactor = LentUserListInteractor()

    override fun loadFirstUserPosts(userId: Int) {
        interactor.loadUserPortion(userId, 0, AbstractLentPostAdapter.POSTS_PORTION_SIZE)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    // The response carries its posts in news, and each one becomes a
                    // LentPostViewModel.
                    val newsVM = it.news.map { LentPostViewModel(it) }
                    view.lentLoaded(newsVM)
                }, {
                    Log.e(TAG, it.message, it)
                })
    }
}
