/*
 * Adds loading the subscription list to the subscribe and unsubscribe actions.
 */
package com.syrera.habar.lent.subscriptions.presenter

interface ILentSubscriptionsPresenter : ILentSubscribePresenter {

    fun loadSubscriptions()
}
