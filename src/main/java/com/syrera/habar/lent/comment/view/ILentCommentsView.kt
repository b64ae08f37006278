/*
 * Callbacks a comments screen implements beyond ILentCommentLikesView: receiving full, partial and
 * child comment lists or a new comment, focusing the reply input, and running a removal action
 * mode with its checked count.
 */
package com.syrera.habar.lent.comment.view

import com.syrera.habar.lent.base.view.ILentCommentLikesView
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel

interface ILentCommentsView : ILentCommentLikesView {

    fun startRemoveActionMode()

    fun focusInputComment(idCommentAnswer: Int, answerName: String, position: Int)

    fun commentsLoaded(comments: List<LentCommentViewModel>)

    fun commentsPortionLoaded(comments: List<LentCommentViewModel>)

    fun childCommentsLoaded(comments: List<LentCommentViewModel>)

    fun commentCreated(comment: LentCommentViewModel)

    fun commentsRemoved()

    fun closeRemoveActionMode()

    fun setCountChecked(count: Int)
}
