/*
 * Backs a posts adapter. It pages in posts from the feed or from one user, ten at a time, starting
 * at an offset the caller supplies. It also sends like and remove-mark requests and keeps
 * short-lived like counts in the interactor's lentDataManager. Every network call goes through
 * RxUtils.applySingleSchedulers and reports back to the IPostsAdapter view. Page loads report
 * failures through loadingError, while like and removeMark failures are only logged.
 */
package com.syrera.habar.lent.list.presenter

import android.util.Log

import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.interactor.LentItemInteractor
import com.syrera.habar.lent.list.view.IPostsAdapter
import com.syrera.habar.utils.RxUtils

class LentPostItemListPresenter(val view: IPostsAdapter)
    : AbstractPresenter()
    , ILentPostItemListPresenter {

    companion object {
        val TAG = "#HABAR " + LentPostItemListPresenter::class.java.simpleName
    }

    private val interactor = LentItemInteractor()

    /**
     * The page size is fixed at 10 and the offset is passed through unchanged, so the adapter
     * decides where the next page starts.
     */
    override fun loadNewPortion(offset: Int) {
        interactor
                .loadLentPortion(offset, 10)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ responce ->
                    view.addNewPortion(responce.news.map { LentPostViewModel(it) })
                }, { e->
                    Log.e(TAG, e.message, e)
                    // Called after logging so the adapter learns the page request failed.
                    view.loadingError()
                })
    }

    override fun loadNewUserPortion(userId: Int, offset: Int) {
        interactor
                .loadUserPortion(userId, offset, 10)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ responce ->
                    view.addNewPortion(responce.news.map { LentPostViewModel(it) })
                }, { e->
                    Log.e(TAG, e.message, e)
                    // Same failure path as loadNewPortion, so the adapter handles both page
                    // sources alike.
                    view.loadingError()
                })
    }

    override fun like(idPost: Int) {
        interactor
                .like(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    // The view is told only after the request succeeds, so on failure the shown
                    // like state stays unchanged.
                    view.liked(idPost)
                }, { e->
                    Log.e(TAG, e.message, e)
                })
    }

    override fun removeMark(idPost: Int) {
        interactor
                .removeMark(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    // As with like, markRemoved runs only on success.
                    view.markRemoved(idPost)
                }, { e->
                    Log.e(TAG, e.message, e)
                })
    }

    /**
     * Both entries are keyed by post id, so a second call for the same post replaces its count and
     * pushes its expiry forward.
     */
    override fun saveLocalLikes(idPost: Int, likesCount: Int) {
        Log.d(TAG, "save right likes count for post $idPost $likesCount")
        interactor.lentDataManager.likesCounts.put(idPost, likesCount)
        // the locally stored count stays valid for 20 seconds
        interactor.lentDataManager.likesTtls.put(idPost, System.currentTimeMillis() + 20000)
    }

    /**
     * True only when the given id exactly equals the stored myId.
     */
    override fun isMyPost(idUser: Int): Boolean {
        return interactor.lentDataManager.myId == idUser
    }

}
