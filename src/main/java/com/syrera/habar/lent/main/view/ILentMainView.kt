/*
 * Callbacks a presenter uses to give the main feed screen its subscriptions, and its own and
 * friends' posts with a total count.
 */
package com.syrera.habar.lent.main.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

interface ILentMainView : IView {
    fun subscriptionsLoaded(subscriptions: List<LentSubscriptionViewModel>)
    fun myPostsLoaded(posts: List<LentPostViewModel>, count: Int)
    fun friendPostsLoaded(posts: List<LentPostViewModel>, count: Int)
}
