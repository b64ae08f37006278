/*
 * Base adapter delegate for comment lists whose rows react to taps, long presses and reply clicks
 * and show a selection highlight. The holder's bind first runs the parent binding, then ties each
 * listener to the bound comment and colors the row by whether the comment's id is in checkedIds.
 */
package com.syrera.habar.lent.comment.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLongClick

abstract class AbstractLentCommentClickableDelegate(
        private val onClickListener: (LentCommentViewModel) -> Unit,
        onLikeListener: (LentCommentViewModel) -> Unit,
        onMenuListener: (View, LentCommentViewModel) -> Unit,
        private val onLongClickListener: (LentCommentViewModel) -> Boolean,
        private val onReplyListener: (LentCommentViewModel) -> Unit,
        private val checkedIds: Set<Int>)
    : AbstractLentCommentDelegate<List<LentCommentItem>>(onLikeListener, onMenuListener) {

    abstract inner class AbstractLentCommentClickableViewHolder(view: View)
        : AbstractLentCommentViewHolder(view) {
        /**
         * Subclasses must assign this before bind runs, or the lateinit access throws.
         */
        protected lateinit var replyBtn: TextView

        override fun bind(comment: LentCommentViewModel) {
            super.bind(comment)
            replyBtn.makeVisible()
            itemView.onClick { onClickListener(comment) }
            itemView.onLongClick { onLongClickListener(comment) }
            // Deleted comments lose the reply button; a reused row that showed it before is hidden
            // again here.
            if (comment.deleted) {
                replyBtn.makeGone()
            } else {
                replyBtn.makeVisible()
                replyBtn.onClick { onReplyListener(comment) }
            }
            // Both branches set a color so a reused row never keeps the highlight of the comment
            // it showed before.
            if (checkedIds.contains(comment.id)) {
                itemView.backgroundColor = ContextCompat.getColor(itemView.context, R.color.chat_selected_color)
            } else {
                itemView.backgroundColor = ContextCompat.getColor(itemView.context, R.color.white)
            }
        }
    }

    companion object {
        private val TAG = "#HABAR ${AbstractLentCommentClickableDelegate::class.java.simpleName}"
    }
}
