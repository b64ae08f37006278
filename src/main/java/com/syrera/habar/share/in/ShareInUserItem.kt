/*
 * Fills one user row of the share-in list from a UserModel with its avatar, full name and check
 * box. A click hands the item to the listener.
 */
package com.syrera.habar.share.`in`

import com.syrera.habar.R
import com.syrera.habar.database.UserModel
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_share_in_item.view.*

/**
 * A user who can be picked as a share target; the presenter toggles checked on click.
 */
class ShareInUserItem(val item: UserModel,
                      var checked: Boolean,
                      private val onClickListener: (ShareInUserItem) -> Unit) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView) {
            ivShareInAvatar.setModel(item)
            tvShareInName.text = item.fullName
            // Set only on bind, so a changed checked value shows once the row is rebound.
            cbShareInChecked.isChecked = checked
            setOnClickListener { onClickListener(this@ShareInUserItem) }
        }
    }

    // Uses the same layout as ShareInChatItem, so chats and users look alike.
    override fun getLayout() = R.layout.li_share_in_item
}
