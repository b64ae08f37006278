/*
 * Binds the subscriptions list held by AbstractLentSubscriptionsAdapter into rows that share the
 * full list's layout. Each holder hides the subscribe button once when it is created. bind then
 * fills the name, avatar and last activity and sets the tap that opens LentUserListActivity for
 * that item.
 */
package com.syrera.habar.lent.subscriptions.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.list.view.LentUserListActivity
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import instruments.extensions.bindView
import org.jetbrains.anko.onClick

/**
 * The short list on the feed's main page: the row of the full list without its subscribe button.
 * A tap opens that user's posts.
 */
class LentMainSubscriptionsAdapter :
        AbstractLentSubscriptionsAdapter<LentMainSubscriptionsAdapter.LentMainSubscriptionViewHolder>() {

    /**
     * Inflates the same row layout as the full list, which is why the button must be hidden in the
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LentMainSubscriptionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_lent_subscription_full, parent, false))

    override fun onBindViewHolder(holder: LentMainSubscriptionViewHolder, position: Int) {
        holder.bind(subscriptions[position])
    }

    inner class LentMainSubscriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView by bindView(R.id.item_lent_subscription_full_name)
        private val lastActivity: TextView by bindView(R.id.item_lent_subscription_full_last_activity)
        private val avatar: RoundedTextAvatar by bindView(R.id.item_lent_subscription_full_avatar)

        init {
            // Hidden once per created view; bind never shows the button again, so recycled rows
            // keep it gone.
            view.findViewById<View>(R.id.item_lent_subscription_full_subscribe_btn).makeGone()
        }

        fun bind(item: LentSubscriptionViewModel) {
            // The click listener is replaced on every bind, so a recycled row opens the user it
            // now shows, not the one it showed before.
            itemView.onClick { LentUserListActivity.start(itemView.context, item) }
            name.text = item.name
            avatar.setModel(item)
            lastActivity.text = item.lastActivity
        }
    }
}
