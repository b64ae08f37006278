/*
 * Delegate that claims video-type attachments. Each one is shown as a full-width row with a
 * thumbnail and a video icon, and tapping the row opens the video activity with the attachment's
 * url. Its holders are marked non-recyclable when they are bound.
 */
package com.syrera.habar.lent.detail.view.attachment

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.lent.base.view.LentVideoActivity
import com.syrera.habar.lent.base.viewmodel.LentAttachmentViewModel
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible

import instruments.extensions.bindView

import org.jetbrains.anko.onClick

class LentVideoAttachmentDelegate : AbstractLentAttachmentDelegate() {
    companion object {
        val TAG = "#HABAR ${LentVideoAttachmentDelegate::class.java.simpleName}"
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lent_detail_video, parent, false)

        val windowManager = parent.context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = windowManager.defaultDisplay

        val width = display.width
        // Same sizing as the image rows: the row is as wide as the default display and fills the
        // parent's height.
        view.layoutParams = RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT)

        return LentVideoAttachmentViewHolder(view)
    }

    override fun isForViewType(items: List<LentAttachmentViewModel>,
                               position: Int): Boolean {
        return items[position].type == LentCreatePostInteractor.Companion.LentAttachmentTypes.VIDEO.type
    }

    override fun onBindViewHolder(items: List<LentAttachmentViewModel>, position: Int,
                                  holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        // Turns off recycling for this holder, so the RecyclerView will not reuse it for another
        // position and creates fresh holders instead.
        holder.setIsRecyclable(false)
        (holder as AbstractLentAttachmentViewHolder).bind(items[position])
    }

    inner class LentVideoAttachmentViewHolder(view: View) : AbstractLentAttachmentViewHolder(view) {
        private val previewImage: ImageView by bindView(R.id.item_lent_detail_iv)
        private val icVideo: ImageView by bindView(R.id.item_lent_detail_video_ic)

        override fun bind(attachment: LentAttachmentViewModel) {
            // The preview shows the thumbnail, not the url; the url is kept for playback.
            Glide.with(itemView.context)
                    .load(attachment.thumbnail)
                    .into(previewImage)

            // Replaces any earlier click listener on each bind and captures the current
            // attachment. The url must be non-null, because the !! throws when the row is tapped
            // otherwise.
            itemView.onClick {
                LentVideoActivity.start(itemView.context, attachment.url!!)
            }

            // The icon shows for video-type items and is gone for any other type.
            if (attachment.type == LentCreatePostInteractor.Companion.LentAttachmentTypes.VIDEO.type) {
                icVideo.makeVisible()
            } else icVideo.makeGone()
        }
    }
}
