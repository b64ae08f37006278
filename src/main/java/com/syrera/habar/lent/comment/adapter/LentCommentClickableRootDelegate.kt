/*
 * Renders top-level comments in the comment list as one adapter delegate, passing the click, like,
 * menu, long-click and reply listeners and the checked ids to the shared base delegate.
 * onCreateViewHolder inflates the root layout, and the holder's init assigns the found views to
 * the base holder's fields. bind then fills those fields through super.bind and adds a row for
 * loading earlier replies. How many replies that row offers is worked out from the comments list
 * given to the constructor, so it reflects whatever that list holds when bind runs.
 */
package com.syrera.habar.lent.comment.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.views.RoundedTextAvatar

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class LentCommentClickableRootDelegate(
        onClickListener: (LentCommentViewModel) -> Unit,
        onLikeListener: (LentCommentViewModel) -> Unit,
        onMenuListener: (View, LentCommentViewModel) -> Unit,
        onLongClickListener: (LentCommentViewModel) -> Boolean,
        onReplyListener: (LentCommentViewModel) -> Unit,
        checkedIds: Set<Int>,
        private val onLoadPreviousCommentsListener: (LentCommentViewModel) -> Unit,
        private val comments: List<LentCommentItem>) : AbstractLentCommentClickableDelegate(onClickListener, onLikeListener, onMenuListener,
        onLongClickListener, onReplyListener, checkedIds) {

    /**
     * Claims only entries whose view type is ROOT; CHILD and LOADER entries are left for other
     * delegates.
     */
    override fun isForViewType(items: List<LentCommentItem>, position: Int): Boolean {
        return items[position].viewType == LentCommentViewType.ROOT
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val v = inflater.inflate(R.layout.item_lent_comment_root, parent, false)

        return LentCommentClickableRootViewHolder(v)
    }

    /**
     * Both casts rely on a ROOT entry being a LentCommentViewModel and on the holder having been
     * made by onCreateViewHolder above.
     */
    override fun onBindViewHolder(items: List<LentCommentItem>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as LentCommentClickableRootViewHolder).bind(items[position] as LentCommentViewModel)
    }

    inner class LentCommentClickableRootViewHolder(v: View) : AbstractLentCommentClickableViewHolder(v) {

        private val tvPreviousComments: TextView by bindView(R.id.item_lent_comment_root_previous_comments)
        private val containerPreviousComments: View by bindView(R.id.item_lent_comment_root_prev_comments_container)

        /**
         * The base holder fields must be set here, before any bind, because super.bind reads them.
         */
        init {
            avatar = (v.findViewById<View>(R.id.item_lent_comment_root_avatar) as RoundedTextAvatar)
            userName = (v.findViewById<View>(R.id.item_lent_comment_root_name) as TextView)
            text = (v.findViewById<View>(R.id.item_lent_comment_root_text) as TextView)
            createdAt = (v.findViewById<View>(R.id.item_lent_comment_root_createdAt) as TextView)
            replyBtn = (v.findViewById<View>(R.id.item_lent_comment_root_reply_btn) as TextView)
            likeBtn = v.findViewById<View>(R.id.item_lent_comment_root_like_btn)
            likeCountTv = (v.findViewById<View>(R.id.item_lent_comment_root_likes_count_tv) as TextView)
            popupMenuBtn = (v.findViewById<View>(R.id.item_lent_comment_root_menu_btn) as ImageButton)
        }

        override fun bind(comment: LentCommentViewModel) {
            super.bind(comment)

            // Children already present in the list are not counted as "previous" ones
            val commentsInMemory = comments.count { it is LentCommentViewModel && it.idParent == comment.id }
            // For example, a comment with countChilds 5 and 2 replies already in the list offers 3
            // previous comments.
            val countChilds = comment.countChilds - commentsInMemory

            // A zero or negative count hides the row completely.
            if (countChilds > 0) {
                tvPreviousComments.text = itemView.context.getString(R.string.FeedPreviousComments, countChilds)
                containerPreviousComments.makeVisible()
            } else containerPreviousComments.makeGone()

            // The listener is set again on every bind so that a recycled holder reports the
            // comment it now shows; it is set even when the row is hidden.
            containerPreviousComments.onClick { onLoadPreviousCommentsListener.invoke(comment) }
        }

    }

    companion object {
        val TAG = "#HABAR ${LentCommentClickableRootDelegate::class.java.simpleName}"
    }
}
