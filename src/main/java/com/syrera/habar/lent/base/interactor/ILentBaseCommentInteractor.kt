/*
 * Adds comment actions to the base feed contract. Liking a comment yields an id model, while
 * removing a comment's mark only signals completion.
 */
package com.syrera.habar.lent.base.interactor

import com.syrera.habar.lent.base.model.CommentLikeIdModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import rx.Completable
import rx.Single

interface ILentBaseCommentInteractor : ILentBaseInteractor {

    fun likeComment(comment: LentCommentViewModel): Single<CommentLikeIdModel>

    fun removeMarkComment(comment: LentCommentViewModel): Completable
}
