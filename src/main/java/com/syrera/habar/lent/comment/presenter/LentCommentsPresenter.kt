/*
 * Runs each comment action through LentCommentsInteractor and passes the result to
 * ILentCommentsView on success. Most calls use the RxUtils single-scheduler transformer. Removal
 * and mark removal set the io and main-thread schedulers directly. In every method a failure is
 * only logged under TAG, and the view is not told about it.
 */
package com.syrera.habar.lent.comment.presenter

import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.interactor.LentCommentsInteractor
import com.syrera.habar.lent.comment.view.ILentCommentsView
import com.syrera.habar.utils.RxUtils
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LentCommentsPresenter(val view: ILentCommentsView, private val idPost: Int) : AbstractPresenter(), ILentCommentsPresenter {
    companion object {
        val TAG = "#HABAR " + LentCommentsPresenter::class.java.simpleName
        /**
         * Used as the limit for top-level pages and for child comment requests alike.
         */
        const val COMMENTS_PORTION_SIZE = 10
    }

    private val interactor: LentCommentsInteractor = LentCommentsInteractor()

    /**
     * Loads the first page for the given newsId. A null startDate goes to the interactor
     * unchanged.
     */
    override fun getComments(newsId: Int, startDate: String?) {
        interactor.getComments(newsId, COMMENTS_PORTION_SIZE, startDate)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ commentsViewModels ->
                    view.commentsLoaded(commentsViewModels)
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * Unlike getComments, this pages through idPost from the constructor rather than an argument.
     * It delivers through commentsPortionLoaded instead of commentsLoaded.
     */
    override fun getNextPortion(startDate: String) {
        interactor.getComments(idPost, COMMENTS_PORTION_SIZE, startDate)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ commentsViewModels ->
                    view.commentsPortionLoaded(commentsViewModels)
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * Loads up to COMMENTS_PORTION_SIZE replies under idParent, starting from startDate.
     */
    override fun getChildComments(idParent: Int, startDate: String) {
        interactor.getChildComments(idParent, COMMENTS_PORTION_SIZE, startDate)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ commentsViewModels ->
                    view.childCommentsLoaded(commentsViewModels)
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    override fun createComment(newsId: Int, body: String) {
        // On success, the new comment is built locally and handed to the view, with no reload. It
        // combines the commentId the server returns with the current user's id, thumbnail and name
        // from lentDataManager. The parent and answer positions are null for a top-level comment.
        interactor.createComment(newsId, body)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ userId ->

                    val commentLent = LentCommentViewModel(
                            userId.commentId,
                            body,
                            interactor.lentDataManager.myId,
                            interactor.lentDataManager.myThumbnail,
                            interactor.lentDataManager.myName,
                            HabarApp.getInstance().getString(R.string.CreatedNow),
                            "",
                            null,
                            null,
                            "",
                            0,
                            false,
                            0,
                            false,
                            true)


                    view.commentCreated(commentLent)
                }, { throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * Builds the comment the same way as createComment. Here parentCommentId, answerCommentId and
     * answerName fill the positions that are null or blank there.
     */
    override fun createChildComment(parentCommentId: Int, answerCommentId: Int, answerName: String, body: String) {
        interactor.createChildComment(parentCommentId, answerCommentId, answerName, body)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ userId ->

                    val commentLent = LentCommentViewModel(
                            userId.commentId,
                            body,
                            interactor.lentDataManager.myId,
                            interactor.lentDataManager.myThumbnail,
                            interactor.lentDataManager.myName,
                            HabarApp.getInstance().getString(R.string.CreatedNow),
                            "",
                            parentCommentId,
                            answerCommentId,
                            answerName,
                            0,
                            false,
                            0,
                            false,
                            true)

                    view.commentCreated(commentLent)
                }, { throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * The callback runs only after every id's removal has answered. commentsRemoved carries no
     * ids, so the view has to track which comments it asked to remove.
     */
    override fun removeComments(ids: List<Int>) {
        interactor.removeComments(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.commentsRemoved()
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * The whole view model goes to the base interactor, but the view gets back only comment.id.
     */
    override fun likeComment(comment: LentCommentViewModel) {
        interactor.likeComment(comment)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({
                    view.commentLiked(comment.id)
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }

    /**
     * Like removeComments, this sets the io and main-thread schedulers directly instead of using
     * the RxUtils transformer. It then reports the id through commentMarkRemoved.
     */
    override fun removeMarkComment(comment: LentCommentViewModel) {
        interactor.removeMarkComment(comment)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.commentMarkRemoved(comment.id)
                }, { throwable: Throwable ->
                    Log.e(TAG, throwable.message, throwable)
                })
    }
}
