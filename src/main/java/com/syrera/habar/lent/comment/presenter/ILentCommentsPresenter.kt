/*
 * Adds comment loading, paging, replies, creation and bulk removal to the like actions, so one
 * presenter type handles all of them.
 */
package com.syrera.habar.lent.comment.presenter

interface ILentCommentsPresenter : ILentCommentLikesPresenter {
    fun getComments(newsId: Int, startDate: String?)

    fun getNextPortion(startDate: String)

    fun getChildComments(idParent: Int, startDate: String)

    fun createComment(newsId: Int, body: String)

    fun createChildComment(parentCommentId: Int, answerCommentId: Int, answerName: String, body: String)

    fun removeComments(ids: List<Int>)
}
