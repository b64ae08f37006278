/*
 * Subscribe and unsubscribe actions a presenter offers, keyed by user id.
 */
package com.syrera.habar.lent.subscriptions.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface ILentSubscribePresenter : IPresenter {

    fun subscribe(idUser: Int)

    fun unsubscribe(idUser: Int)
}
