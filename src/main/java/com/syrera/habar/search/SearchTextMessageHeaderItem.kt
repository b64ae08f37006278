/*
 * Fixed list row built from its header layout. Bind is empty because the row shows no item data.
 */
package com.syrera.habar.search

import com.syrera.habar.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class SearchTextMessageHeaderItem(): Item<ViewHolder>() {

    override fun getLayout() = R.layout.li_search_text_message_header_item

    override fun bind(viewHolder: ViewHolder, position: Int) {
    }
}
