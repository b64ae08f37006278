/*
 * Wraps the post detail screen's network calls, turning the shared comment interactor's API
 * results into Rx Single and Completable values for the presenter.
 */
package com.syrera.habar.lent.detail.interactor

import com.syrera.habar.lent.base.interactor.LentCommentBaseInteractor
import com.syrera.habar.lent.base.model.LentPostDetailModel
import com.syrera.habar.lent.base.model.NewsIdModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import rx.Completable
import rx.Single

class LentDetailInteractor : LentCommentBaseInteractor() {

    fun getLastComments(newsId: Int): Single<List<LentCommentViewModel>> {
        // toSingle demands exactly one emission, so an empty or multi-item result arrives as an
        // error.
        return commentsApi.getComments(newsId, 3).map { convertChildsToList(it) }.flatMap { toCommentsViewModels(it) }.toSingle()
    }

    fun removePost(idPost: Int): Completable {
        // Emitted values are discarded; callers see only completion or error.
        return api.removePost(NewsIdModel(idPost)).toCompletable()
    }

    fun getDetailPostInfo(idPost: Int): Single<LentPostDetailModel> {
        return api.getDetailPostInfo("newsline/$idPost").map { composeWithLocalLikesCount(it) }.toSingle()
    }

    companion object {
        val TAG = "#HABAR " + LentDetailInteractor::class.java.simpleName
    }
}
