/*
 * Shows a list of SelectViewModel items in a RecyclerView by forwarding every adapter callback,
 * with the inherited data list, to an AdapterDelegatesManager, which picks a row delegate for each
 * position. The contact delegate is registered before EmptyDelegate, so it is asked first for
 * every item.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.syrera.habar.database.SelectViewModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class SelectedAdapter(activity: Activity,
                      onClick: (SelectViewModel) -> Unit,
                      showIcon: Boolean = true) :
        SearchableAdapter<SelectViewModel, RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<SelectViewModel>> by lazy {
        AdapterDelegatesManager<List<SelectViewModel>>()
    }

    /**
     * Registration order sets each delegate's view type and the order in which the manager tries
     * the delegates.
     */
    init {
        delegatesManager
                .addDelegate(ContactSelectedDelegate(activity, onClick, showIcon))
                .addDelegate(EmptyDelegate())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            delegatesManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int) =
            delegatesManager.getItemViewType(data, position)

    override fun getItemCount() : Int = data.size
}
