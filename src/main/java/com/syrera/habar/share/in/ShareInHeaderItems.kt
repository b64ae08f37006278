package com.syrera.habar.share.`in`

import com.syrera.habar.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * Section headers of the share-in list; their text is in the layout, so there is nothing to bind.
 */
class ShareInChatHeaderItem : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {}

    override fun getLayout() = R.layout.li_search_text_chat_header_item
}

class ShareInUserHeaderItem : Item<ViewHolder>() {
    override fun bind(viewHolder: ViewHolder, position: Int) {}

    override fun getLayout() = R.layout.li_search_text_user_header_item
}
