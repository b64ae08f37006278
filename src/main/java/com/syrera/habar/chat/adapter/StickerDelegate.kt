/*
 * Adapter delegate that claims the Sticker items in a mixed List<Any>, inflates a row for each and
 * binds it through StickerViewHolder with the shared click handler and size.
 */
package com.syrera.habar.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.base.models.Sticker
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

class StickerDelegate(val onClick: (Sticker) -> Unit, val size: Int)
    : AdapterDelegate<List<Any>>() {

    /**
     * The casts hold because the manager only sends this delegate positions that passed
     * isForViewType here, with holders that this delegate created.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as StickerViewHolder).bind(items[position] as Sticker, onClick, size)
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_stricker, parent, false)
        return StickerViewHolder(view)
    }

    override fun isForViewType(items: List<Any>, position: Int): Boolean = items[position] is Sticker

}
