/*
 * Holds the attachment models shown while a post is being created and renders each as a thumbnail
 * with a remove button in a RecyclerView. swap, add and remove change the list and send the
 * matching notify call, so the displayed rows match the list. The remove button does not change
 * the list itself; it passes the file id to the presenter.
 */
package com.syrera.habar.lent.create.view

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.ViewTarget
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCreatedAttachmentViewModel
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor.Companion.LentAttachmentTypes
import com.syrera.habar.lent.create.presenter.ILentCreatePostPresenter
import instruments.extensions.bindView
import org.jetbrains.anko.onClick

class LentAttachmentsCreateAdapter(private val presenter: ILentCreatePostPresenter) :
    RecyclerView.Adapter<LentAttachmentsCreateAdapter.LentAttachmentCreateViewHolder>() {

    companion object {
        val TAG = "#HABAR ${LentAttachmentsCreateAdapter::class.java.simpleName}"
    }

    /**
     * Sixteen is only the starting capacity; the list can grow past it.
     */
    private val attachments = ArrayList<LentCreatedAttachmentViewModel>(16)

    // Id of the first attachment whose type is one of the known attachment types
    val previewId: Int?
        get() = attachments.firstOrNull {
            // The list of known types is rebuilt for each attachment checked. The result is null
            // when the list is empty or no type matches.
            it.type in LentAttachmentTypes.values().map(LentAttachmentTypes::type)
        }?.id

    fun swap(newModels: List<LentCreatedAttachmentViewModel>) {
        attachments.run {
            clear()
            addAll(newModels)
            // The whole list is replaced, so the full data-set change is signalled rather than
            // single positions.
            notifyDataSetChanged()
        }
    }

    fun add(model: LentCreatedAttachmentViewModel) {
        attachments.run {
            // The size before adding is the new item's index; with three items the new one goes in
            // at position 3.
            val insertPosition = size
            add(model)
            notifyItemInserted(insertPosition)
        }
    }

    fun remove(idFile: Int) {
        // If the id is absent, indexOfFirst gives -1 and takeIf turns it into null, so nothing is
        // removed. With duplicate ids, only the first match goes.
        attachments.indexOfFirst {
            it.id == idFile
        }.takeIf { it >= 0 }
            ?.let {
                attachments.removeAt(it)
                notifyItemRemoved(it)
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LentAttachmentCreateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_attachment_uploaded, parent, false)
        return LentAttachmentCreateViewHolder(view)
    }

    override fun getItemCount(): Int = attachments.size

    override fun onBindViewHolder(holder: LentAttachmentCreateViewHolder, position: Int) {
        holder.bind(attachments[position])
    }

    inner class LentAttachmentCreateViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val image: ImageView by bindView(R.id.item_lent_attachment_uploaded_img)
        private val ivRemove: ImageView by bindView(R.id.item_lent_attachment_remove_btn)

        fun bind(model: LentCreatedAttachmentViewModel) {
            // The listener is set again on every bind because holders are recycled; it captures
            // this model's id.
            ivRemove.onClick { presenter.removeUploadedAttachment(model.id) }
            with(Glide.with(itemView.context)) {
                when {
                    // A thumbnail takes precedence; the file is loaded only when there is no
                    // thumbnail and the file exists on disk.
                    model.thumbnail != null -> load(model.thumbnail)
                    else -> {
                        model.file
                            ?.takeIf { it.exists() }
                            ?.let {
                                load(it)
                            }
                    }
                }?.centerCrop()?.into(object : ViewTarget<ImageView, GlideDrawable>(image) {
                    override fun onResourceReady(resource: GlideDrawable, glideAnimation: GlideAnimation<in GlideDrawable>) {
                        image.setImageDrawable(resource.current)
                    }

                    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                        // A failed load is only logged; the image view is left unchanged.
                        Log.e(TAG, e?.message ?: "EMPTY", e)
                    }
                }) ?: run {
                    Glide.clear(image)
                    image.setImageDrawable(null)
                }
            }
        }
    }
}
