/*
 * Binds feed posts into RecyclerView rows, inflating the post layout for the POST view type and
 * passing other view types to the base adapter. Each LentPostViewHolder fills in the text,
 * optional user info, a thumbnail with a video badge, dates, and like and comment counts. It wires
 * clicks to the detail screen, the comments screen, like or unlike, and the report menu through
 * the shared presenter. A URL in the post text starts a link preview whose crawler is tracked in
 * the shared urlPreviewsProcesses collection until it succeeds, fails, or the holder is detached
 * or rebound.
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.lent.LentUtils
import com.syrera.habar.lent.base.view.LentUserInfoView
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

class LentPostsAdapter(
        /**
         * Whether the user info is shown in each post item
         */
        private val withUserInfo: Boolean,
        /**
         * Whether each post item gets a bottom border
         */
        private val withBorder: Boolean = true
) : AbstractLentPostAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only POST rows get a LentPostViewHolder; every other view type is created by the base
        // adapter.
        if (viewType == AbstractLentPostAdapter.Companion.ViewTypes.POST.i) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_post, parent, false)
            return LentPostViewHolder(view)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base adapter binds first, and only LentPostViewHolder rows are handled here.
        super.onBindViewHolder(holder, position)
        if (holder is LentPostViewHolder) {
            val item = posts[position]
            // The cast assumes any item at a POST position is a LentPostViewModel; any other type
            // throws ClassCastException.
            holder.bind(item as LentPostViewModel)
        }
    }

    inner class LentPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvPreview: TextView by bindView(R.id.item_lent_posts_text)
        private val tvUpdatedAt: TextView by bindView(R.id.item_lent_posts_updated_at)
        private val tvLikes: TextView by bindView(R.id.item_lent_posts_likes)
        private val icLikes: ImageView by bindView(R.id.item_lent_posts_likes_img)
        private val tvComments: TextView by bindView(R.id.item_lent_posts_comments)
        private val maskLikes: View by bindView(R.id.item_lent_posts_likes_mask)
        private val maskComments: View by bindView(R.id.item_lent_posts_comments_mask)
        private val image: ImageView by bindView(R.id.item_lent_posts_image)
        private val icVideo: ImageView by bindView(R.id.item_lent_posts_video_ic)
        private val imageWrapper: View by bindView(R.id.item_lent_posts_image_wrapper)
        private val vUserInfo: LentUserInfoView by bindView(R.id.item_lent_posts_userinfo)
        private val vBottomBorder: View by bindView(R.id.item_lent_posts_bottom_border)
        val popupMenuBtn: ImageButton by bindView(R.id.item_lent_posts_menu_btn)
        val viewPreviewUrl: PreviewUrlView by bindView(R.id.item_lent_posts_preview_url)

        @SuppressLint("SetTextI18n")
        fun bind(item: LentPostViewModel) {
            // This runs first so the previous preview of a recycled row is cancelled before the
            // new content is set.
            bindUrlPreview(item)
            tvPreview.text = item.text

            if (withUserInfo) {
                vUserInfo.makeVisible()
                vUserInfo.refreshFromNetwork(item.userId)
            } else {
                vUserInfo.makeGone()
            }

            // The thumbnail is preferred and url is the fallback only when thumbnail is null; with
            // no previewFile both are null and the image area is hidden.
            val previewUrl = (item.previewFile?.thumbnail) ?: item.previewFile?.url
            if (!previewUrl.isNullOrBlank()) {
                imageWrapper.makeVisible()
                Glide.with(itemView.context).load(previewUrl!!).into(image)
            } else {
                imageWrapper.makeGone()
            }

            // Both branches set visibility, so a recycled row never keeps the video badge of an
            // earlier post.
            if (item.previewFile?.type == LentCreatePostInteractor.Companion.LentAttachmentTypes.VIDEO.type) {
                icVideo.makeVisible()
            } else {
                icVideo.makeGone()
            }

            // The result reads as the PostCreated string, the createdAt value, a comma, then the
            // PostEdited string and the updatedAt value.
            tvUpdatedAt.text = itemView.context.getString(R.string.PostCreated) + " " + item.createdAt + ", " +
                    itemView.context.getString(R.string.PostEdited) + " " + item.updatedAt
            tvLikes.text = LentUtils.getCorrectLikesCount(item.likes, item.isLiked)
            tvComments.text = item.comments.toString()

            // Listeners are replaced on every bind, so each click captures the item currently
            // shown.
            itemView.onClick {
                LentDetailActivity.start(itemView.context, item)
            }

            // The like area toggles: a liked post calls removeMark, and an unliked post calls
            // like, both with the post id.
            maskLikes.onClick {
                if (item.isLiked) {
                    presenter.removeMark(item.id)
                } else {
                    presenter.like(item.id)
                }
            }
            // The SRC_IN filter recolours the like icon: the liked colour when isLiked is true,
            // grey otherwise.
            if (item.isLiked) {
                icLikes.setColorFilter(ContextCompat.getColor(
                        itemView.context, R.color.lent_liked),
                        PorterDuff.Mode.SRC_IN)
            } else {
                icLikes.setColorFilter(ContextCompat.getColor(
                        itemView.context, R.color.lent_grey_color),
                        PorterDuff.Mode.SRC_IN)
            }

            maskComments.onClick {
                LentCommentsActivity.start(itemView.context, item.id, item.text)
            }

            // The border view stays in the layout and only its height changes, 16dp or 0dp;
            // requestLayout is needed because layoutParams is changed in place.
            if (withBorder) {
                vBottomBorder.layoutParams.height = ResourceUtils.dpToPx(16)
                vBottomBorder.requestLayout()
            } else {
                vBottomBorder.layoutParams.height = ResourceUtils.dpToPx(0)
                vBottomBorder.requestLayout()
            }

            // The report menu is hidden on the user's own posts and shown with a report popup on
            // everyone else's.
            if (presenter.isMyPost(item.userId)) {
                popupMenuBtn.makeGone()
            } else {
                popupMenuBtn.makeVisible()
                popupMenuBtn.onClick {
                    LentUtils.showReportPopupMenu(popupMenuBtn, item.id, null, item.userId)
                }
            }

            itemView.requestLayout()
        }

        /**
         * Cancels the url preview process of this holder
         */
        fun detach() {
            // The crawler is removed from the shared collection before cancelling, so a cancelled
            // preview is not left tracked.
            viewPreviewUrl.textCrawler?.let {
                urlPreviewsProcesses.remove(it)
            }
            viewPreviewUrl.cancel()
        }

        private fun bindUrlPreview(item: LentPostViewModel) {
            detach()
            // Only the first URL found in the text is previewed; with none, the preview view just
            // stays hidden.
            val url = StringUtils.searchFirstUrl(item.text)
            // The preview stays hidden until the listener reports success.
            viewPreviewUrl.makeGone()
            url?.let {
                viewPreviewUrl.listener = object : LoadListener {
                    override fun successful() {
                        viewPreviewUrl.makeVisible()
                        // Success and failure both take the crawler out of the shared collection,
                        // because the load has ended.
                        urlPreviewsProcesses.remove(viewPreviewUrl.textCrawler)
                    }

                    override fun notSuccessfull() {
                        Log.d(TAG, "not success loading preview")
                        viewPreviewUrl.makeGone()
                        urlPreviewsProcesses.remove(viewPreviewUrl.textCrawler)
                    }
                }
                viewPreviewUrl.loadPreview(url)
                // The crawler is read after loadPreview is called and is added only if it is
                // non-null.
                viewPreviewUrl.textCrawler?.let {
                    urlPreviewsProcesses.add(it)
                }
            }
        }

    }

    companion object {
        /**
         * Tag used for debug logging when a preview fails to load.
         */
        val TAG = "#HABAR " + LentPostsAdapter::class.java.simpleName
    }

}
