/*
 * Base RecyclerView adapter that owns the subscription list its subclasses bind from. swap
 * replaces the whole list and redraws every row.
 */
package com.syrera.habar.lent.subscriptions.view

import android.support.v7.widget.RecyclerView
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

abstract class AbstractLentSubscriptionsAdapter<T : RecyclerView.ViewHolder?>
    : RecyclerView.Adapter<T>() {

    companion object {
        val TAG = "#HABAR ${AbstractLentSubscriptionsAdapter::class.java.simpleName}"
    }

    /**
     * Subclasses edit this list in place and must notify the adapter themselves.
     */
    protected val subscriptions = ArrayList<LentSubscriptionViewModel>(16)

    fun swap(newSubscriptions: List<LentSubscriptionViewModel>) {
        // The entries are copied into this list, so later changes to the caller's list do not
        // reach the adapter.
        subscriptions.removeAll { true }
        subscriptions.addAll(newSubscriptions)
        notifyDataSetChanged()
    }

    override fun getItemCount() = subscriptions.size
}
