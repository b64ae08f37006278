/*
 * The presenter is created in init with this activity as its view. initViews sets up the list and
 * asks the presenter to load. The presenter answers through subscriptionsLoaded, subscribed and
 * unsubscribed, which all forward to the adapter. The adapter holds the presenter, so its row
 * buttons can call it directly.
 */
package com.syrera.habar.lent.subscriptions.view

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.subscriptions.presenter.ILentSubscriptionsPresenter
import com.syrera.habar.lent.subscriptions.presenter.LentSubscriptionsPresenter
import kotlinx.android.synthetic.main.activity_lent_subscriptions.*

/**
 * All of the current user's subscriptions, each with its subscribe/unsubscribe button.
 */
class LentSubscriptionsActivity : PresenterActivity<ILentSubscriptionsPresenter>(), ILentSubscriptionsView {

    // Lazy because property initializers run before the init block: a plain initializer would
    // build the adapter before presenter is assigned.
    private val mAdapter by lazy { LentFullSubscriptionsAdapter(presenter) }

    init {
        presenter = LentSubscriptionsPresenter(this)
    }

    override fun getResId() = R.layout.activity_lent_subscriptions

    override fun initViews() {
        super.initViews()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.FeedMySubscriptions)
        lent_subscriptions_rv.layoutManager = LinearLayoutManager(this)
        lent_subscriptions_rv.adapter = mAdapter
        // Loading starts only after the adapter is attached, so the result has a list to land in.
        presenter.loadSubscriptions()
    }

    override fun subscriptionsLoaded(subscriptions: List<LentSubscriptionViewModel>) = mAdapter.swap(subscriptions)

    // idUser picks the row whose button state the adapter updates.
    override fun subscribed(idUser: Int) = mAdapter.wasSubscribed(idUser)

    override fun unsubscribed(idUser: Int) = mAdapter.wasUnsubscribed(idUser)

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LentSubscriptionsActivity::class.java))
        }
    }
}
