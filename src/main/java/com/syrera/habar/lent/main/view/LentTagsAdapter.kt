/*
 * Shows tag search results in a RecyclerView. swap replaces the whole list and clear empties it,
 * and each is followed by a full refresh. Each row shows the tag and its post count. Tapping a row
 * opens LentTagListActivity for that tag.
 */
package com.syrera.habar.lent.main.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.lent.base.model.LentTagSearchModel
import com.syrera.habar.lent.list.view.LentTagListActivity

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class LentTagsAdapter : RecyclerView.Adapter<LentTagsAdapter.LentTagsViewHolder>() {

    companion object {
        val TAG = "#HABAR ${LentTagsAdapter::class.java.simpleName}"
    }

    /**
     * swap copies the caller's elements into this list, so later changes to the caller's list do
     * not reach the adapter.
     */
    private val tags = arrayListOf<LentTagSearchModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LentTagsViewHolder {
        return LentTagsViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lent_tag, parent, false))
    }

    override fun getItemCount() = tags.size

    override fun onBindViewHolder(holder: LentTagsViewHolder, position: Int) {
        holder.bind(tags[position])
    }

    fun swap(newTags: List<LentTagSearchModel>) {
        tags.clear()
        tags.addAll(newTags)
        // Without item-level diffs, a full refresh is needed to redraw every row.
        notifyDataSetChanged()
    }

    fun clear() {
        tags.clear()
        notifyDataSetChanged()
    }

    inner class LentTagsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tagName: TextView by bindView(R.id.lent_tag_name)
        private val countPosts: TextView by bindView(R.id.lent_tag_count_posts)

        fun bind(model: LentTagSearchModel) {
            tagName.text = model.tag
            // A localized label, a space, then the number, so a count of 12 shows as the label
            // followed by " 12".
            countPosts.text = itemView.context.getString(R.string.FeedTagPublicationsCount) + " " + model.count.toString()
            // The listener is set again on each bind, so a recycled row opens the tag it now
            // shows.
            itemView.onClick {
                LentTagListActivity.start(itemView.context, model.tag)
            }
        }
    }

}
