/*
 * Binds one comment of a feed into a row: a deleted comment gets a placeholder text and no like or
 * menu controls, and a live comment gets its like state, author and body. The abstract holder
 * declares the row's views as lateinit fields that subclasses must assign before bind is called.
 * Taps on the like button and the menu button are passed back to the two callbacks taken by the
 * delegate's constructor.
 */
package com.syrera.habar.lent.comment.adapter

import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeInvisible
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import org.jetbrains.anko.onClick

/**
 * Delegate base that owns the like and menu callbacks shared by the holders of its subclasses.
 */
abstract class AbstractLentCommentDelegate<T>(
        private val onLikeListener: (LentCommentViewModel) -> Unit,
        private val onMenuListener: (View, LentCommentViewModel) -> Unit
) : AdapterDelegate<T>() {

    abstract inner class AbstractLentCommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected lateinit var avatar: RoundedTextAvatar
        protected lateinit var userName: TextView
        protected lateinit var text: TextView
        protected lateinit var createdAt: TextView
        protected lateinit var likeBtn: View
        protected lateinit var likeCountTv: TextView
        protected lateinit var popupMenuBtn: ImageButton


        /**
         * Sets every view on each call, since a recycled holder still shows the previous comment's
         * state.
         */
        open fun bind(comment: LentCommentViewModel) {
            // Add popup menu
            refreshPopup(comment)

            if (!comment.deleted) {
                likeBtn.makeVisible()
                likeCountTv.makeVisible()
                // A liked comment never shows fewer than one like and no count goes below zero:
                // isLiked with likes 0 shows "1", and not liked with likes -1 shows "0".
                val likesCount = if (comment.isLiked) Math.max(1, comment.likes) else Math.max(0, comment.likes)
                likeCountTv.text = likesCount.toString()
                // Form click listener
                likeBtn.onClick { onLikeListener(comment) }
                if (comment.isLiked) {
                    (likeBtn as ImageView).setColorFilter(
                            ContextCompat.getColor(itemView.context, R.color.lent_liked), PorterDuff.Mode.SRC_IN)
                } else {
                    (likeBtn as ImageView).setColorFilter(
                            ContextCompat.getColor(itemView.context, R.color.lent_grey_color), PorterDuff.Mode.SRC_IN)
                }

                comment.userName?.let { userName.text = it }
                avatar.setModel(comment)

                text.text = comment.body
            } else {
                // Gone rather than invisible, so a removed comment frees the space of its like
                // controls.
                likeBtn.makeGone()
                likeCountTv.makeGone()

                // The server drops the author of a comment it removed, so the name may be null.
                userName.text = comment.userName
                // The avatar gets a data-class copy with an empty name in place of null, and the
                // shown model stays unchanged.
                avatar.setModel(comment.copy(userName = comment.userName ?: ""))

                text.text = itemView.context.getString(R.string.CommentWasRemoved)
            }

            createdAt.text = comment.createdAt
        }

        private fun refreshPopup(comment: LentCommentViewModel) {
            // Own and deleted comments get no popup menu, and the button also stops taking clicks.
            if (comment.isMyComment || comment.deleted) {
                popupMenuBtn.isClickable = false
                popupMenuBtn.makeInvisible()
            } else {
                popupMenuBtn.isClickable = true
                popupMenuBtn.makeVisible()
                // Form on menu item click listener
                popupMenuBtn.onClick { onMenuListener(popupMenuBtn, comment) }
            }
        }
    }

    companion object {
        val TAG: String = "#HABAR ${AbstractLentCommentDelegate::class.java.simpleName}"
    }
}
