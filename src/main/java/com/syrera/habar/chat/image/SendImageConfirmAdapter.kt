/*
 * Shows the image list of the send-confirm screen by handing view-holder creation, binding and
 * view-type lookup to an AdapterDelegatesManager, which picks a delegate for each item in data.
 * Only SendImageConfirmAdapterDelegate is registered, so only ImageFileViewModel items have a
 * matching delegate.
 */
package com.syrera.habar.chat.image

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

class SendImageConfirmAdapter(
        val data: MutableList<Any> = mutableListOf(),
        val onClickListener: (ImageFileViewModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val delegatesManager by lazy { AdapterDelegatesManager<List<Any>>() }

    init {
        // Registered in init so the manager knows the delegate before RecyclerView asks for any
        // view type.
        delegatesManager.addDelegate(
                SendImageConfirmAdapterDelegate(onClickListener)
        )
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

}
