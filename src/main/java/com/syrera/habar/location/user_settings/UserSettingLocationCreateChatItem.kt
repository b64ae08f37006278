/*
 * Renders the fixed "create chat" row of the settings list; a tap runs the supplied no-argument
 * callback without passing the item.
 */
package com.syrera.habar.location.user_settings

import com.syrera.habar.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class UserSettingLocationCreateChatItem(private val onClickListener: () -> Unit): Item<ViewHolder>() {
    override fun getLayout(): Int = R.layout.li_user_geo_setting_create_chat

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.apply {
            itemView.setOnClickListener {
                onClickListener.invoke()
            }
        }
    }
}
