/*
 * Base for the attachment delegates. Each subclass supplies an inner holder whose bind fills its
 * views, so a delegate can cast any holder to this type and bind it.
 */
package com.syrera.habar.lent.detail.view.attachment

import android.support.v7.widget.RecyclerView
import android.view.View

import com.syrera.habar.lent.base.viewmodel.LentAttachmentViewModel
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate

abstract class AbstractLentAttachmentDelegate : AdapterDelegate<List<LentAttachmentViewModel>>() {
    abstract inner class AbstractLentAttachmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(attachment: LentAttachmentViewModel)
    }
}
