/*
 * Creates and binds the list rows for ImageFileViewModel items: it inflates list_item_send_image
 * into a SendImageViewHolder that carries the click callback, then binds the item at each
 * position.
 */
package com.syrera.habar.chat.image

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.syrera.habar.R
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

class SendImageConfirmAdapterDelegate(
        val onClickListener: (ImageFileViewModel) -> Unit
) : AdapterDelegate<List<Any>>() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_send_image, parent, false)
        return SendImageViewHolder(view, onClickListener)
    }

    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        // The cast runs before the holder check, so it relies on isForViewType having sent only
        // ImageFileViewModel positions here.
        val item = items[position] as ImageFileViewModel
        if (holder is SendImageViewHolder) {
            holder.bind(item)
        }
    }

    override fun isForViewType(items: List<Any>, position: Int) = items[position] is ImageFileViewModel

}
