/*
 * A catch-all delegate that accepts every position and inflates a blank item layout. It binds
 * nothing from the item, so it works with a list of any element type.
 */
package com.syrera.habar.chat.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

class EmptyDelegate<T> : AdapterDelegate<List<T>>() {
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_empty, parent, false)
        return ViewHolder<T>(view)
    }

    override fun onBindViewHolder(items: List<T>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        val viewHolder = holder as ViewHolder<T>
        // The item is passed only to keep the same bind shape as other holders. The holder ignores
        // it.
        viewHolder.bind(items[position])
    }

    /**
     * Returning true unconditionally makes this delegate accept any item in any list.
     */
    override fun isForViewType(items: List<T>, position: Int): Boolean {
        return true
    }

    class ViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(any: T) {
        }
    }
}
