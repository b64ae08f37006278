/*
 * Shows one user in the search results with an avatar and the full name. Tapping anywhere on the
 * row passes that UserModel to the caller's callback.
 */
package com.syrera.habar.search

import com.syrera.habar.R
import com.syrera.habar.database.UserModel
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_search_text_user.view.*

class SearchTextUserItem(val item: UserModel,
                         val onClickListener: (UserModel) -> Unit): Item<ViewHolder>() {
  override fun bind(viewHolder: ViewHolder, position: Int) {
    with(viewHolder.itemView){
      setOnClickListener { onClickListener.invoke(item) }
      ivUserAvatar.setModel(item)
      tvUserName.text = item.fullName
    }
  }

  override fun getLayout(): Int = R.layout.li_search_text_user
}
