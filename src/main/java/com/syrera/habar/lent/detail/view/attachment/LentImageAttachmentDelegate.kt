/*
 * Delegate that claims image-type attachments and binds each one by loading its url with Glide
 * into a row as wide as the screen.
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
import com.syrera.habar.lent.base.viewmodel.LentAttachmentViewModel
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor

import instruments.extensions.bindView

class LentImageAttachmentDelegate : AbstractLentAttachmentDelegate() {
    companion object {
        val TAG = "#HABAR ${LentImageAttachmentDelegate::class.java.simpleName}"
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_lent_detail_img, parent, false)

        // Reads the default display so the row can be sized to the screen width.
        val windowManager = parent.context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val display = windowManager.defaultDisplay

        val width = display.width
        // Width is the whole display in pixels and height fills the parent, so each image takes
        // one screen-wide slot in the list.
        view.layoutParams = RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT)

        return LentImageAttachmentViewHolder(view)
    }

    override fun isForViewType(items: List<LentAttachmentViewModel>,
                               position: Int): Boolean {
        // Only image-type items match, and this decides which rows the manager sends here.
        return items[position].type == LentCreatePostInteractor.Companion.LentAttachmentTypes.IMAGE.type
    }

    override fun onBindViewHolder(items: List<LentAttachmentViewModel>, position: Int,
                                  holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
        (holder as AbstractLentAttachmentViewHolder).bind(items[position])
    }

    inner class LentImageAttachmentViewHolder(view: View) : AbstractLentAttachmentViewHolder(view) {
        private val image: ImageView by bindView(R.id.item_lent_detail_iv)

        override fun bind(attachment: LentAttachmentViewModel) {
            // Loads straight from the url with no placeholder. Glide ties the request to the view,
            // so rebinding a reused holder replaces the earlier load.
            Glide.with(itemView.context)
                    .load(attachment.url)
                    .into(image)
        }
    }
}
