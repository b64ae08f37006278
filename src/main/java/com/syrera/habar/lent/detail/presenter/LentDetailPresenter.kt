/*
 * Connects the post detail view to LentDetailInteractor: each action starts an Rx chain on the
 * interactor and, on success, calls the matching view callback. Failures are only logged under
 * TAG, and the view gets no error callback. Likes-cache writes and the ownership check act
 * synchronously on the interactor's lentDataManager. Most chains use
 * RxUtils.applySingleSchedulers, while removePost and removeMarkComment set the io and main-thread
 * schedulers directly.
 */
package com.syrera.habar.lent.detail.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.detail.interactor.LentDetailInteractor
import com.syrera.habar.lent.detail.view.ILentDetailView
import com.syrera.habar.utils.RxUtils
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LentDetailPresenter(val view: ILentDetailView) : AbstractPresenter(), ILentDetailPresenter {

    /**
     * Each presenter builds its own interactor, and saveLocalLikes and isMyId reach the data
     * manager through it.
     */
    private val interactor: LentDetailInteractor = LentDetailInteractor()

    override fun like(idPost: Int) {
        interactor.like(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.liked() }) { throwable -> Log.e(TAG, throwable.message, throwable) }

    }

    override fun dislike(idPost: Int) {
        interactor.dislike(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.disliked() }) { throwable -> Log.e(TAG, throwable.message, throwable) }

    }

    override fun removeMark(idPost: Int) {
        interactor.removeMark(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.markRemoved() }) { throwable -> Log.e(TAG, throwable.message, throwable) }
    }

    override fun saveLocalLikes(idPost: Int, likesCount: Int) {
        // Count and expiry are written under the same post id and belong together. Example: called
        // at 1,000,000 ms, the entry expires at 1,020,000 ms.
        interactor.lentDataManager.likesCounts.put(idPost, likesCount)
        // locally cached likes count stays valid for 20 seconds
        interactor.lentDataManager.likesTtls.put(idPost, System.currentTimeMillis() + 20000)
    }

    override fun loadLastComments(idPost: Int) {
        interactor.getLastComments(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ comments -> view.lastCommentsLoaded(comments) }) { throwable -> Log.e(TAG, throwable.message, throwable) }
    }

    override fun isMyId(idUser: Int): Boolean {
        return interactor.lentDataManager.myId.equals(idUser)
    }

    override fun removePost(idPost: Int) {
        interactor.removePost(idPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({view.postRemoved()}, {throwable -> Log.e(TAG, throwable.message, throwable) })
    }

    override fun getDetailInfo(idPost: Int) {
        interactor.getDetailPostInfo(idPost)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ postinfo -> view.loadedDetailInfo(postinfo) })
                { throwable -> Log.e(TAG, throwable.message, throwable) }
    }

    override fun likeComment(comment: LentCommentViewModel) {
        interactor.likeComment(comment)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ view.commentLiked(comment.id) }) { throwable -> Log.e(TAG, throwable.message, throwable) }
    }

    override fun removeMarkComment(comment: LentCommentViewModel) {
        interactor.removeMarkComment(comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.commentMarkRemoved(comment.id) }, { throwable -> Log.e(TAG, throwable.message, throwable) })
    }

    companion object {
        /**
         * Yields "#HABAR LentDetailPresenter" as the log tag.
         */
        val TAG = "#HABAR " + LentDetailPresenter::class.java.simpleName
    }
}
