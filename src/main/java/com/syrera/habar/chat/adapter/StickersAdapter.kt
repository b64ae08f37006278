/*
 * Shows a fixed list of items, with stickers drawn by StickerDelegate, in a RecyclerView. Every
 * adapter callback is forwarded to an AdapterDelegatesManager together with the items list, and
 * the manager picks the delegate for each position. StickerDelegate is registered before
 * EmptyDelegate, so it is tried first.
 */
package com.syrera.habar.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.syrera.habar.base.models.Sticker
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

open class StickersAdapter(val size: Int, val items: List<Any>, onClick: (Sticker) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val delegatesManager: AdapterDelegatesManager<List<Any>> by lazy {
        AdapterDelegatesManager<List<Any>>()
    }

    init {
        delegatesManager.addDelegate(StickerDelegate(onClick,
                size))
                .addDelegate(EmptyDelegate())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            delegatesManager.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(items, position, viewHolder)
    }

    override fun getItemViewType(position: Int) =
            delegatesManager.getItemViewType(items, position)

    /**
     * The count comes from the list given at construction, so it follows that list's current size.
     */
    override fun getItemCount() : Int = items.size
}
