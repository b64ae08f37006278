/*
 * Presenter contract that loads the first page of one user's posts.
 */
package com.syrera.habar.lent.list.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ILentUserListPresenter: IPresenter {

    fun loadFirstUserPosts(userId: Int)

}
