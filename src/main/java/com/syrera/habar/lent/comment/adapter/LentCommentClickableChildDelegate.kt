/*
 * Adapter delegate for reply comments, the rows whose view type is CHILD. It inflates the child
 * row layout and hands its views to a holder that fills the base holder's view fields in its init
 * block. Binding runs the base bind first and then shows the name of the comment being answered,
 * prefixed with "@". The click, like, menu, long-click and reply callbacks and the checked ids
 * pass unchanged to the parent delegate.
 */
package com.syrera.habar.lent.comment.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import instruments.extensions.bindView

class LentCommentClickableChildDelegate(
        onClickListener: (LentCommentViewModel) -> Unit,
        onLikeListener: (LentCommentViewModel) -> Unit,
        onMenuListener: (View, LentCommentViewModel) -> Unit,
        onLongClickListener: (LentCommentViewModel) -> Boolean,
        onReplyListener: (LentCommentViewModel) -> Unit,
        checkedIds: Set<Int>)
    : AbstractLentCommentClickableDelegate(
            onClickListener, onLikeListener, onMenuListener, onLongClickListener,
            onReplyListener, checkedIds) {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_comment_child, parent, false)
        return LentCommentClickableChildViewHolder(view)
    }

    /**
     * Selects this delegate only for items marked as CHILD, so other comment types go to other
     * delegates.
     */
    override fun isForViewType(items: List<LentCommentItem>, position: Int): Boolean {
        return items[position].viewType == LentCommentViewType.CHILD
    }

    override fun onBindViewHolder(
            items: List<LentCommentItem>, position: Int,
            holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        // The cast assumes the holder came from this delegate's onCreateViewHolder.
        val holder = holder as LentCommentClickableChildViewHolder
        // Every CHILD item must be a LentCommentViewModel, otherwise this cast throws.
        holder.bind(items[position] as LentCommentViewModel)
    }

    internal inner class LentCommentClickableChildViewHolder(view: View)
        : AbstractLentCommentClickableViewHolder(view) {

        /**
         * Looked up by id through bindView rather than in init.
         */
        private val answerName: TextView by bindView(R.id.item_lent_comment_child_answer_name)

        /**
         * Each view is assigned here, once per holder, so that bind can run on these fields.
         */
        init {
            this.avatar = view.findViewById(R.id.item_lent_comment_child_avatar)
            this.userName = view.findViewById(R.id.item_lent_comment_child_name)
            this.text = view.findViewById(R.id.item_lent_comment_child_text)
            this.createdAt = view.findViewById(R.id.item_lent_comment_child_createdAt)
            this.replyBtn = view.findViewById(R.id.item_lent_comment_child_reply_btn)
            this.likeBtn = view.findViewById(R.id.item_lent_comment_child_like_btn)
            this.likeCountTv = view.findViewById(R.id.item_lent_comment_child_likes_count_tv)
            this.popupMenuBtn = view.findViewById(R.id.item_lent_comment_child_menu_btn)

        }

        @SuppressLint("SetTextI18n")
        override fun bind(comment: LentCommentViewModel) {
            super.bind(comment)

            // Set after super.bind, so this line adds only the reply target and leaves the rest as
            // the base bind set it.
            answerName.text = "@" + comment.answerName
        }
    }

    companion object {
        val TAG: String = "#HABAR ${LentCommentClickableChildDelegate::class.java.simpleName}"
    }
}
