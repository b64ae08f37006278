/*
 * Adapter that shows a post's attachments by passing each adapter call to a manager holding the
 * video and image delegates. swap loads the list. getItemViewType asks the delegates which one
 * claims each item, and creation, binding and detach events then go to that delegate.
 */
package com.syrera.habar.lent.detail.view.attachment

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.syrera.habar.lent.base.viewmodel.LentAttachmentViewModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

class LentAttachmentsDelegateAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        val TAG = "#HABAR ${LentAttachmentsDelegateAdapter::class.java.simpleName}"

        const val VIDEO_VIEW_TYPE = 0
        const val IMAGE_VIEW_TYPE = 1
    }

    /**
     * Built on first use. Keys 0 and 1 become the view types the two delegates are registered
     * under.
     */
    private val delegatesManager: AdapterDelegatesManager<List<LentAttachmentViewModel>> by lazy {
        AdapterDelegatesManager<List<LentAttachmentViewModel>>().apply {
            addDelegate(VIDEO_VIEW_TYPE, LentVideoAttachmentDelegate())
                    .addDelegate(IMAGE_VIEW_TYPE, LentImageAttachmentDelegate())
        }
    }
    private val attachments = ArrayList<LentAttachmentViewModel>()

    /**
     * Copies the items into the adapter's own list, so later edits to the caller's list do not
     * show until the next swap, then redraws every row.
     */
    fun swap(newAttachments: List<LentAttachmentViewModel>) {
        attachments.clear()
        attachments.addAll(newAttachments)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return attachments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(attachments, position, holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        delegatesManager.onViewDetachedFromWindow(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(attachments, position)
    }
}
