/*
 * When the view is created, loads all chats through applySchedulers, keeps the groups, wraps each
 * in SelectableChatModel and hands the list to showData. The adapter is built over the base
 * class's dataset, and each tap is reported to the host activity. The subscription is kept so
 * onDestroyView can cancel the load.
 */
package com.syrera.habar.base.select

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.syrera.habar.base.BaseListFragment
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.extensions.applySchedulers

import rx.Single
import rx.Subscription

class GroupsFragment : BaseListFragment<SelectableChatModel>() {

    private var subscription: Subscription? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // only chats with more than two occupants count as groups
        subscription = Single.fromCallable { ChatHelper.getChats() }
                .map { it.filter { it.occupants.size > 2 } }
                .map { it.map { SelectableChatModel(it) } }
                .applySchedulers()
                .subscribe(this::showData) { it.printStackTrace() }
    }

    override fun createAdapter(): RecyclerView.Adapter<*> {
        // If the host is another activity, the cast yields null and taps only toggle the checkbox.
        val activity = activity as? SelectUserOrChatActivity
        return ChatCheckboxAdapter(dataset) {
            activity?.onItemsCountChanged()
        }
    }

    override fun onDestroyView() {
        // Unsubscribing stops showData from running after the view is gone.
        subscription?.unsubscribe()
        super.onDestroyView()
    }


}
