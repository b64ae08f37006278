/*
 * Callbacks through which the presenter hands loaded subscriptions and confirmed subscribe or
 * unsubscribe results to the screen.
 */
package com.syrera.habar.lent.subscriptions.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

interface ILentSubscriptionsView : IView {

    fun subscriptionsLoaded(subscriptions: List<LentSubscriptionViewModel>)

    fun subscribed(idUser: Int)

    fun unsubscribed(idUser: Int)
}
