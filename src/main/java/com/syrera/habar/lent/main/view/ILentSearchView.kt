/*
 * Callbacks that bring user and tag search results to the search screen, and report subscribing or
 * unsubscribing a user by id.
 */
package com.syrera.habar.lent.main.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.model.LentTagSearchModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

interface ILentSearchView : IView {
    fun foundSubscriptions(subscriptions: List<LentSubscriptionViewModel>)
    fun foundTags(tags: List<LentTagSearchModel>)
    fun subscribed(idUser: Int)
    fun unsubscribed(idUser: Int)
}
