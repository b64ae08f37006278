/*
 * Fills one chat row of the share-in list with its avatar, name and check box. A click hands the
 * item itself to the listener, so the listener can flip checked and have the row rebound.
 */
package com.syrera.habar.share.`in`

import com.syrera.habar.R
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_share_in_item.view.*

/**
 * A chat that can be picked as a share target; the presenter toggles checked on click.
 */
class ShareInChatItem(val item: DialogsAdapter.ChatViewModel,
                      private val onClickListener: (ShareInChatItem) -> Unit,
                      var checked: Boolean,
                      val currentUserId: Int) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView) {
            ivShareInAvatar.setModel(item.dialogModel)
            tvShareInName.text = item.dialogName
            // The box is set only here, so a change to checked shows once the item is bound again.
            cbShareInChecked.isChecked = checked
            // Passes this item, not the view, so the listener can read and change its checked
            // field.
            setOnClickListener { onClickListener(this@ShareInChatItem) }
        }
    }

    // Uses the same row layout as ShareInUserItem.
    override fun getLayout() = R.layout.li_share_in_item
}
