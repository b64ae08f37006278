/*
 * View callbacks for a loaded subscription model and for the results of subscribing or
 * unsubscribing.
 */
package com.syrera.habar.lent.base.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

interface ILentUserInfoView : IView {
    fun modelLoaded(model: LentSubscriptionViewModel)
    fun subscribed()
    fun unsubscribed()
}
