/*
 * Actions taken from the post list: liking, mark removal, paging by offset, local like counts,
 * ownership check.
 */
package com.syrera.habar.lent.list.presenter

interface ILentPostItemListPresenter {

    fun like(idPost: Int)
    fun removeMark(idPost: Int)
    fun loadNewPortion(offset: Int)
    fun loadNewUserPortion(userId: Int, offset: Int)
    fun saveLocalLikes(idPost: Int, likesCount: Int)
    fun isMyPost(idPost: Int): Boolean
}
