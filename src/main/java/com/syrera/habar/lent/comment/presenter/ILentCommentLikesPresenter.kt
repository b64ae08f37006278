/*
 * Declares the presenter actions for liking a comment and removing a mark from it.
 */
package com.syrera.habar.lent.comment.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel

interface ILentCommentLikesPresenter : IPresenter {
    fun likeComment(comment: LentCommentViewModel)

    fun removeMarkComment(comment: LentCommentViewModel)
}
