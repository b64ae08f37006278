/*
 * Wraps the comment API calls in Rx types for the presenter. Listing calls take the API stream,
 * turn it into comment view models through the base interactor's helpers, and narrow it to a
 * Single. Creation calls send a create model and return a Single with the new comment's id.
 * Removal sends one request per id and joins them into one Completable.
 */
package com.syrera.habar.lent.comment.interactor

import com.syrera.habar.lent.base.interactor.LentCommentBaseInteractor
import com.syrera.habar.lent.base.model.CommentIdModel
import com.syrera.habar.lent.base.model.LentChildCommentCreateModel
import com.syrera.habar.lent.base.model.LentCommentCreateModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import okhttp3.ResponseBody
import rx.Completable
import rx.Observable
import rx.Single
import rx.schedulers.Schedulers

class LentCommentsInteractor : LentCommentBaseInteractor() {
    companion object {
        val TAG = "#HABAR " + LentCommentsInteractor::class.java.simpleName
    }

    /**
     * Top-level comments pass through convertChildsToList before the view model conversion, which
     * getChildComments skips. toSingle makes the Single fail unless the stream emits exactly one
     * list.
     */
    fun getComments(newsId: Int, limit: Int, startDate: String?): Single<List<LentCommentViewModel>> {
        return commentsApi.getComments(newsId, limit, startDate)
                .map { comments -> convertChildsToList(comments) }
                .flatMap { convertedComments -> toCommentsViewModels(convertedComments) }
                .toSingle()
    }

    fun getChildComments(idParent: Int, limit: Int, startDate: String): Single<List<LentCommentViewModel>> {
        return commentsApi.getChildComments(idParent, limit, startDate)
                .flatMap { comments -> toCommentsViewModels(comments) }
                .toSingle()
    }

    fun createComment(newsId: Int, body: String): Single<CommentIdModel> {
        return commentsApi.createComment(LentCommentCreateModel(newsId, body))
                .toSingle()
    }

    fun createChildComment(parentId: Int, answerId: Int, answerName: String, body: String): Single<CommentIdModel> {
        return commentsApi.createChildComment(LentChildCommentCreateModel(parentId, answerId, answerName, body))
                .toSingle()
    }

    fun removeComments(commentIds: List<Int>): Completable {
        val observables: MutableList<Observable<ResponseBody>> = ArrayList(commentIds.size)

        // One removal request per id, run in parallel on the io scheduler
        commentIds.forEach { id: Int ->
            observables.add(commentsApi.removeComment(CommentIdModel(id))
                    .subscribeOn(Schedulers.io()))
        }

        // zip waits for a response from every removal request before it emits. The Completable
        // therefore completes only after all of them answer, and it fails as soon as any one
        // errors.
        return Observable.zip(observables) { data -> data.toList() }
                .toCompletable()
    }
}
