/*
 * Declares the three feed loads the main screen requests.
 */
package com.syrera.habar.lent.main.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ILentMainPresenter : IPresenter {

    fun loadSubscriptions()

    fun loadMyPosts()

    fun loadFriendPosts()
}
