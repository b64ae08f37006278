/*
 * Draws the loading indicator row for LOADER entries in the comment list. It inflates the loader
 * layout once per holder and never binds item data, so every loader row looks the same.
 */
package com.syrera.habar.lent.comment.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.R
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

class LentCommentLoaderDelegate : AdapterDelegate<List<LentCommentItem>>() {

    override fun isForViewType(items: List<LentCommentItem>, position: Int): Boolean {
        return items[position].viewType == LentCommentViewType.LOADER
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val v = inflater.inflate(R.layout.item_lent_comment_loader, parent, false)

        return LentCommentLoaderViewHolder(v)
    }

    /**
     * Left empty on purpose: a loader row has no content that depends on its item or on payloads.
     */
    override fun onBindViewHolder(items: List<LentCommentItem>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {}

    inner class LentCommentLoaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    companion object {
        val TAG = "#HABAR ${LentCommentLoaderDelegate::class.java.simpleName}"
    }

}
