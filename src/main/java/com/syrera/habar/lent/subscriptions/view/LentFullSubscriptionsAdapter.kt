/*
 * Shows each subscription as a row with name, avatar, last activity and a subscribe toggle.
 * Tapping the row opens that user's list screen. Tapping the toggle asks the presenter to
 * subscribe or unsubscribe. A row's look changes only when wasSubscribed or wasUnsubscribed is
 * called. Each of these swaps the item for an updated copy and redraws just that row.
 */
package com.syrera.habar.lent.subscriptions.view

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.list.view.LentUserListActivity
import com.syrera.habar.lent.subscriptions.presenter.ILentSubscribePresenter
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import instruments.extensions.bindView
import org.jetbrains.anko.onClick

class LentFullSubscriptionsAdapter(val presenter: ILentSubscribePresenter):
        AbstractLentSubscriptionsAdapter<LentFullSubscriptionsAdapter.LentFullSubscriptionViewHolder>() {

    companion object {
        val TAG = "#HABAR ${LentFullSubscriptionsAdapter::class.java.simpleName}"
    }

    /**
     * Does nothing if the id is absent or the item is already subscribed, so a repeated callback
     * causes no extra redraw. For example, with an unsubscribed item at index 2, a copy with
     * isSubscribed true goes back at index 2 and only row 2 rebinds.
     */
    fun wasSubscribed(idUser: Int) {
        // Only the first item with this id is updated.
        val index = subscriptions.indexOfFirst { it.id == idUser }
        if (index >= 0) {
            val item = subscriptions[index]
            if (!item.isSubscribed) {
                subscriptions.removeAt(index)
                subscriptions.add(index, item.copy(isSubscribed = true))
                notifyItemChanged(index)
            }
        }
    }

    /**
     * The reverse of wasSubscribed: it acts only when the item is found and currently subscribed.
     */
    fun wasUnsubscribed(idUser: Int) {
        val index = subscriptions.indexOfFirst { it.id == idUser }
        if (index >= 0) {
            val item = subscriptions[index]
            if (item.isSubscribed) {
                subscriptions.removeAt(index)
                subscriptions.add(index, item.copy(isSubscribed = false))
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LentFullSubscriptionViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lent_subscription_full, parent, false)
        return LentFullSubscriptionViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: LentFullSubscriptionViewHolder, position: Int) {
        val item = subscriptions[position]
        holder.bind(item)
    }

    inner class LentFullSubscriptionViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val name: TextView by bindView(R.id.item_lent_subscription_full_name)

        private val lastActivity: TextView by bindView(R.id.item_lent_subscription_full_last_activity)

        private val avatar: RoundedTextAvatar by bindView(R.id.item_lent_subscription_full_avatar)

        private val btnSubscribe: TextView by bindView(R.id.item_lent_subscription_full_subscribe_btn)

        /**
         * Listeners are set again on every bind, so a recycled row drops the click handlers of its
         * previous item. The toggle reads the item captured here, and that item is refreshed
         * whenever notifyItemChanged rebinds the row.
         */
        fun bind(item: LentSubscriptionViewModel) = with(itemView) {

            // The whole row is clickable; the toggle's own listener below handles taps on the
            // button.
            onClick {
                LentUserListActivity.start(context, item)
            }
            name.text = item.name
            avatar.setModel(item)
            lastActivity.text = item.lastActivity

            // The label and colours match the action a tap will take: a subscribed item shows the
            // unsubscribe style.
            if (item.isSubscribed) {
                btnSubscribe.setText(R.string.FeedUnsubscribe)
                btnSubscribe.setTextColor(ContextCompat.getColor(context, R.color.white))
                btnSubscribe.setBackgroundResource(R.drawable.lent_unsubscribe_btn)
            } else {
                btnSubscribe.setText(R.string.FeedSubscribe)
                btnSubscribe.setTextColor(ContextCompat.getColor(context, R.color.lent_primary))
                btnSubscribe.setBackgroundResource(R.drawable.lent_subscribe_btn)
            }

            btnSubscribe.onClick {
                if (item.isSubscribed) {
                    presenter.unsubscribe(item.id)
                } else {
                    presenter.subscribe(item.id)
                }
            }
        }

    }
}
