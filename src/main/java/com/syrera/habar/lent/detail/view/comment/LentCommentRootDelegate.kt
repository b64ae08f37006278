/*
 * Inflates, picks and binds the root-level comment rows in a list of LentCommentViewModel, with
 * like and menu listeners handed to the base delegate. isForViewType claims only items whose
 * viewType is ROOT, onCreateViewHolder inflates item_lent_comment_root, and onBindViewHolder binds
 * the item at the given position. The holder points the base holder's shared fields at this
 * layout's views when it is built, so the base bind can fill them, then hides the
 * previous-comments container.
 */
package com.syrera.habar.lent.detail.view.comment

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.adapter.AbstractLentCommentDelegate
import com.syrera.habar.lent.comment.adapter.LentCommentViewType
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.ui.views.RoundedTextAvatar

import instruments.extensions.bindView

class LentCommentRootDelegate(
        onLikeListener: (LentCommentViewModel) -> Unit,
        onMenuListener: (View, LentCommentViewModel) -> Unit)
    : AbstractLentCommentDelegate<List<LentCommentViewModel>>(onLikeListener, onMenuListener) {

    companion object {
        val TAG = "#HABAR " + LentCommentRootDelegate::class.java.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_comment_root, parent, false)
        return LentCommentRootViewHolder(view)
    }

    /**
     * items[position] is read directly, so an index outside the list throws instead of returning
     * false.
     */
    override fun isForViewType(items: List<LentCommentViewModel>, position: Int): Boolean {
        return items[position].viewType == LentCommentViewType.ROOT
    }

    /**
     * The cast works because rows of this view type are created by this delegate; payloads are
     * ignored, so any partial update rebinds the whole row.
     */
    override fun onBindViewHolder(items: List<LentCommentViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        (holder as LentCommentRootViewHolder).bind(items[position])
    }

    inner class LentCommentRootViewHolder(view: View): AbstractLentCommentViewHolder(view) {

        private val containerPreviousComments by bindView<View>(R.id.item_lent_comment_root_prev_comments_container)

        /**
         * The view fields are declared in the base holder, and each is set here from this layout's
         * ids before any bind call.
         */
        init {
            avatar = view.findViewById<RoundedTextAvatar>(R.id.item_lent_comment_root_avatar)
            userName = view.findViewById<TextView>(R.id.item_lent_comment_root_name)
            text = view.findViewById<TextView>(R.id.item_lent_comment_root_text)
            createdAt = view.findViewById<TextView>(R.id.item_lent_comment_root_createdAt)
            likeBtn = view.findViewById<View>(R.id.item_lent_comment_root_like_btn)
            likeCountTv = view.findViewById<TextView>(R.id.item_lent_comment_root_likes_count_tv)
            popupMenuBtn = view.findViewById<ImageButton>(R.id.item_lent_comment_root_menu_btn)
        }

        override fun bind(comment: LentCommentViewModel) {
            super.bind(comment)
            // Hidden after super.bind on every bind, so a recycled root row never shows the
            // previous-comments container.
            containerPreviousComments.makeGone()
        }
    }

}
