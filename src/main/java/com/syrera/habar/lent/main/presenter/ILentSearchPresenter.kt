package com.syrera.habar.lent.main.presenter

import com.syrera.habar.lent.subscriptions.presenter.ILentSubscribePresenter

/**
 * Adds user, tag and by-tag search to the subscribe and unsubscribe actions.
 */
interface ILentSearchPresenter : ILentSubscribePresenter {

    fun searchUsers(searchStr: String)

    fun searchTags(searchStr: String)

    fun searchByTag(searchStr: String)
}
