/*
 * A data-free header row: bind leaves the layout from getLayout exactly as inflated.
 */
package com.syrera.habar.search

import com.syrera.habar.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class SearchTextUserHeaderItem: Item<ViewHolder>(){
  override fun bind(viewHolder: ViewHolder, position: Int) { }

  override fun getLayout(): Int = R.layout.li_search_text_user_header_item
}
