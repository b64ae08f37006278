/*
 * Shows the current user's own feed posts as cards in a RecyclerView, on top of
 * AbstractLentPostAdapter, which supplies posts, presenter, urlPreviewsProcesses and the other
 * view types. onCreateViewHolder inflates the my-post layout for the POST view type, and
 * onBindViewHolder passes each such row's LentPostViewModel to the holder's bind. bind fills text,
 * thumbnail, video badge, dates, likes and comments, and wires clicks to the detail screen, the
 * presenter's like calls and the comments screen. Link previews are loaded per row, and their
 * crawlers are added to and removed from the adapter's shared urlPreviewsProcesses as loads start,
 * finish or are cancelled.
 */
package com.syrera.habar.lent.list.view

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.lent.LentUtils
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.comment.view.LentCommentsActivity
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor
import com.syrera.habar.lent.detail.view.LentDetailActivity
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.StringUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.view.previewUrl.LoadListener
import com.syrera.habar.view.previewUrl.PreviewUrlView

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

/**
 * withBorder chooses the height of each row's bottom border: 16dp when true, which is the default,
 * and 1dp when false.
 */
class LentMyPostsAdapter(private val withBorder: Boolean = true) : AbstractLentPostAdapter() {
    companion object {
        val TAG = "#HABAR " + LentMyPostsAdapter::class.java.simpleName
    }

    /**
     * The base class binds first; only LentMyPostViewHolder rows are bound here, and they assume
     * the item at that position is a LentPostViewModel, or the cast throws.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        when (holder) {
            is LentMyPostViewHolder -> {
                holder.bind(posts[position] as LentPostViewModel)
            }
        }
    }

    /**
     * Only the POST view type uses this layout; any other type is built by the base adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == AbstractLentPostAdapter.Companion.ViewTypes.POST.i) {
            return LentMyPostViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_lent_my_post, parent, false))
        }

        return super.onCreateViewHolder(parent, viewType)
    }

    /**
     * Declared inner so it can reach withBorder and the outer adapter's presenter and
     * urlPreviewsProcesses.
     */
    inner class LentMyPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvPreview: TextView by bindView(R.id.item_lent_my_posts_text)
        private val tvUpdatedAt: TextView by bindView(R.id.item_lent_my_posts_updated_at)
        private val tvLikes: TextView by bindView(R.id.item_lent_my_posts_likes)
        private val icLikes: ImageView by bindView(R.id.item_lent_my_posts_likes_img)
        private val icVideo: ImageView by bindView(R.id.item_lent_my_posts_video_ic)
        private val tvComments: TextView by bindView(R.id.item_lent_my_posts_comments)
        private val image: ImageView by bindView(R.id.item_lent_my_posts_image)
        private val imageWrapper: View by bindView(R.id.item_lent_my_posts_image_wrapper)
        private val maskLikes: View by bindView(R.id.item_lent_my_posts_likes_mask)
        private val maskComments: View by bindView(R.id.item_lent_my_posts_comments_mask)
        private val vBottomBorder: View by bindView(R.id.item_lent_my_posts_bottom_border)
        internal val viewPreviewUrl: PreviewUrlView by bindView(R.id.item_lent_my_posts_preview_url)
        /**
         * Holds the item from the latest bind call.
         */
        var i: LentPostViewModel? = null

        @SuppressLint("SetTextI18n")
        fun bind(item: LentPostViewModel) {
            i = item

            // Runs first so a recycled row drops the preview load left from its previous item.
            bindUrlPreview(item)

            tvPreview.text = item.text

            // Falls back to the file url only when there is no thumbnail at all
            val thumbnail = item.previewFile?.thumbnail ?: item.previewFile?.url
            // isNullOrBlank also covers a missing previewFile, and the !! below relies on this
            // check.
            if (!thumbnail.isNullOrBlank()) {
                imageWrapper.makeVisible()
                Glide.with(itemView.context).load(thumbnail!!).into(image)
            } else {
                imageWrapper.makeGone()
            }

            if (item.previewFile?.type == LentCreatePostInteractor.Companion.LentAttachmentTypes.VIDEO.type) {
                icVideo.makeVisible()
            } else {
                icVideo.makeGone()
            }

            val createdAtStr = itemView.context.getString(R.string.PostCreated)
            val createdAt = item.createdAt
            val updatedStr = itemView.context.getString(R.string.PostEdited)
            val updatedAt = item.updatedAt
            // For example, with createdAt "10:00" and updatedAt "12:00", the line reads as the
            // PostCreated string, "10:00,", the PostEdited string, then "12:00".
            tvUpdatedAt.text = "$createdAtStr $createdAt, $updatedStr $updatedAt"

            tvLikes.text = LentUtils.getCorrectLikesCount(item.likes, item.isLiked)
            tvComments.text = item.comments.toString()

            // Click listeners are set again on every bind, so a recycled row acts on its current
            // item and not on the one it showed before.
            itemView.onClick {
                LentDetailActivity.start(itemView.context, item)
            }

            // Toggles by the isLiked value captured at bind time: a liked post gets removeMark,
            // any other post gets like. The icon tint is not changed here.
            maskLikes.onClick {
                if (item.isLiked) {
                    presenter.removeMark(item.id)
                } else {
                    presenter.like(item.id)
                }
            }

            if (item.isLiked) {
                icLikes.setColorFilter(ContextCompat.getColor(itemView.context, R.color.lent_liked), PorterDuff.Mode.SRC_IN)
            } else {
                icLikes.setColorFilter(ContextCompat.getColor(itemView.context, R.color.lent_grey_color), PorterDuff.Mode.SRC_IN)
            }

            maskComments.onClick {
                LentCommentsActivity.start(itemView.context, item.id, item.text)
            }

            // The border's layoutParams are changed in place, so requestLayout is called to apply
            // the new height.
            if (withBorder) {
                vBottomBorder.layoutParams.height = ResourceUtils.dpToPx(16)
                vBottomBorder.requestLayout()
            } else {
                vBottomBorder.layoutParams.height = ResourceUtils.dpToPx(1)
                vBottomBorder.requestLayout()
            }
        }

        /**
         * Takes this row's crawler out of the shared urlPreviewsProcesses before cancelling it, so
         * the set no longer lists a load that has stopped.
         */
        fun detach() {
            if (viewPreviewUrl.textCrawler != null) {
                urlPreviewsProcesses.remove(viewPreviewUrl.textCrawler!!)
            }
            viewPreviewUrl.cancel()
        }

        /**
         * Finds the first URL in the post text and starts a preview load for it, or keeps the
         * preview hidden when the text has none.
         */
        private fun bindUrlPreview(item: LentPostViewModel) {
            detach()

            val previewUrl = StringUtils.searchFirstUrl(item.text)
            // Stays hidden until the successful callback, so a failed or pending load shows
            // nothing.
            viewPreviewUrl.makeGone()
            if (previewUrl != null) {
                // The listener is set before loadPreview so that it receives the result of this
                // load.
                viewPreviewUrl.listener = object : LoadListener {
                    override fun successful() {
                        viewPreviewUrl.makeVisible()

                        if (viewPreviewUrl.textCrawler != null) {
                            urlPreviewsProcesses.remove(viewPreviewUrl.textCrawler!!)
                        }
                    }

                    override fun notSuccessfull() {
                        Log.d(LentPostsAdapter.TAG, "not success loading preview")
                        viewPreviewUrl.makeGone()

                        if (viewPreviewUrl.textCrawler != null) {
                            urlPreviewsProcesses.remove(viewPreviewUrl.textCrawler!!)
                        }
                    }
                }

                viewPreviewUrl.loadPreview(previewUrl)

                // textCrawler is read only after loadPreview and added only when non-null; both
                // callbacks and detach remove it, so it stays listed only while its load is
                // running.
                if (viewPreviewUrl.textCrawler != null) {
                    urlPreviewsProcesses.add(viewPreviewUrl.textCrawler!!)
                }
            }
        }
    }
}
