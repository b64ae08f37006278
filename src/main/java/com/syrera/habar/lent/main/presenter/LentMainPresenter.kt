/*
 * Connects the main feed view to LentMainInteractor. Each load method subscribes to one interactor
 * Single through RxUtils.applySingleSchedulers and passes the result to a matching view callback.
 * On failure the error is only logged under TAG, so the view gets no callback. The subscriptions
 * are not kept, so the three loads can be called in any order and can overlap.
 */
package com.syrera.habar.lent.main.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.main.interactor.LentMainInteractor
import com.syrera.habar.lent.main.view.ILentMainView
import com.syrera.habar.utils.RxUtils

class LentMainPresenter(val view: ILentMainView) : AbstractPresenter(), ILentMainPresenter {

    companion object {
        val TAG = "#HABAR " + LentMainPresenter::class.java.simpleName
    }

    /**
     * One interactor per presenter, created together with it.
     */
    private val interactor = LentMainInteractor()

    override fun loadSubscriptions() {
        interactor.loadLastActiveSuscriptions()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.subscriptionsLoaded(it) }, { Log.e(TAG, it.message, it) })
    }

    override fun loadMyPosts() {
        interactor.loadLastMyPosts()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ responce ->
                    view.myPostsLoaded(responce.news.map { LentPostViewModel(it) }, responce.count) },
                        { Log.e(TAG, it.message, it) })
    }

    override fun loadFriendPosts() {
        interactor.loadLastLentPosts()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ responce ->
                    view.friendPostsLoaded(responce.news.map { LentPostViewModel(it) }, responce.count) },
                        { Log.e(TAG, it.message, it) })
    }
}
