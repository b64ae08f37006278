/*
 * Declares the post detail screen's presenter actions: marking, removing and loading a post,
 * caching its likes locally, fetching recent comments and checking ownership.
 */
package com.syrera.habar.lent.detail.presenter

import com.syrera.habar.lent.comment.presenter.ILentCommentLikesPresenter

interface ILentDetailPresenter : ILentCommentLikesPresenter {
    fun like(idPost: Int)
    fun dislike(idPost: Int)
    fun removeMark(idPost: Int)
    fun saveLocalLikes(idPost: Int, likesCount: Int)
    fun loadLastComments(idPost: Int)
    fun isMyId(idUser: Int): Boolean
    fun removePost(idPost: Int)
    fun getDetailInfo(idPost: Int)
}
