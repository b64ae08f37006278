/*
 * Renders reply (child) comments in a comment list built from adapter delegates. isForViewType
 * claims only rows whose viewType is CHILD. onCreateViewHolder inflates the child layout, and
 * onBindViewHolder passes the row's model to the holder. The holder's init points the inherited
 * view fields at the child layout's views, and its bind adds the replied-to user's name after the
 * inherited bind runs.
 */
package com.syrera.habar.lent.detail.view.comment

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.adapter.AbstractLentCommentDelegate
import com.syrera.habar.lent.comment.adapter.LentCommentViewType

import instruments.extensions.bindView

class LentCommentChildDelegate(
        onLikeListener: (LentCommentViewModel) -> Unit,
        onMenuListener: (View, LentCommentViewModel) -> Unit
) : AbstractLentCommentDelegate<List<LentCommentViewModel>>(onLikeListener, onMenuListener) {

    companion object {
        val TAG: String = "#HABAR ${LentCommentChildDelegate::class.java.simpleName}"
    }

    override fun isForViewType(
            items: List<LentCommentViewModel>,
            position: Int
    ): Boolean {
        // Positions come from the adapter's own list, so they are in range here; returning false
        // leaves the row to another registered delegate.
        return items[position].viewType == LentCommentViewType.CHILD
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(
                R.layout.item_lent_comment_child,
                parent,
                false
        )
        return LentCommentChildViewHolder(view)
    }

    /**
     * Payloads are ignored, so every update redraws the whole row; the cast holds because this
     * delegate creates no other holder type.
     */
    override fun onBindViewHolder(
            items: List<LentCommentViewModel>,
            position: Int,
            holder: RecyclerView.ViewHolder,
            payloads: MutableList<Any>
    ) {
        (holder as LentCommentChildViewHolder).bind(items[position])
    }

    /**
     * Declared inner, so each holder keeps a reference to the enclosing delegate.
     */
    inner class LentCommentChildViewHolder(view: View) : AbstractLentCommentViewHolder(view) {

        private val answerName: TextView by bindView(R.id.item_lent_comment_child_answer_name)


        /**
         * These assignments must finish before any bind call, because the inherited fields get no
         * views until the child layout's ids are looked up here.
         */
        init {
            avatar = view.findViewById(R.id.item_lent_comment_child_avatar)
            userName = view.findViewById(R.id.item_lent_comment_child_name)
            text = view.findViewById(R.id.item_lent_comment_child_text)
            createdAt = view.findViewById(R.id.item_lent_comment_child_createdAt)
            likeBtn = view.findViewById(R.id.item_lent_comment_child_like_btn)
            likeCountTv = view.findViewById(R.id.item_lent_comment_child_likes_count_tv)
            popupMenuBtn = view.findViewById(R.id.item_lent_comment_child_menu_btn)
        }


        @SuppressLint("SetTextI18n")
        override fun bind(comment: LentCommentViewModel) {
            super.bind(comment)
            // For an answerName of "anna" the label reads "@anna".
            answerName.text = "@${comment.answerName}"
        }
    }
}
