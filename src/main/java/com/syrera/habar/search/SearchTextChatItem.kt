/*
 * Draws one chat as a Groupie row with its icon, name, last message and date. A read mark is
 * styled from who sent the last message and the unread count. A click passes the chat model to the
 * callback given in the constructor.
 */
package com.syrera.habar.search

import android.support.v4.content.ContextCompat
import android.view.View
import com.syrera.habar.R
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.setAppearance
import com.syrera.habar.utils.extensions.makeGone
import com.quickblox.core.helper.CollectionsUtil
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_search_text_chat.view.*

class SearchTextChatItem(
        val dialogViewModel: DialogsAdapter.ChatViewModel,
        val onClickListener: (ChatModel) -> Unit,
        val currentUserId: Int
) : Item<ViewHolder>() {

    // Every branch sets ivRead's visibility and both text styles, so a recycled view keeps nothing
    // from the row it showed before.
    override fun bind(viewHolder: ViewHolder, position: Int) {
        with(viewHolder.itemView){
            ivDialogIcon.setModel(dialogViewModel.dialogModel)
            tvDialogName.text = dialogViewModel.dialogName
            tvDialogLastMessage.text = dialogViewModel.lastMessage

            // Someone else's message with unread count above zero: the mark is hidden and the
            // unread styles are used.
            if (dialogViewModel.lastMessageUserId != currentUserId && dialogViewModel.unreadMessageCount != 0){
                ivRead.visibility = View.GONE
                tvDialogLastMessage.setAppearance(R.style.DialogLastMessageStyleUnread)
                tvDialogLastDate.setAppearance(R.style.DialogLastDateStyleUnread)
            }
            else if (dialogViewModel.lastMessageUserId == currentUserId && dialogViewModel.unreadMessageCount == 0){
                ivRead.visibility = View.VISIBLE
                tvDialogLastMessage.setAppearance(R.style.DialogLastMessageStyle)
                tvDialogLastDate.setAppearance(R.style.DialogLastDateStyle)
                val lastMessageModel: MessageModel? = dialogViewModel.lastMessageModel
                if (lastMessageModel != null) {
                    // Copies are taken so the removals below leave the model's lists alone. A null
                    // list becomes an empty one.
                    var readIds: MutableList<Int> = lastMessageModel.readIds?.toMutableList() ?: mutableListOf()
                    var deliveredIds: MutableList<Int> = lastMessageModel.deliveredIds?.toMutableList() ?: mutableListOf()
                    // Removes the first entry equal to the sender's id, so the sender is not
                    // counted as a reader or receiver.
                    readIds.remove(lastMessageModel.senderId)
                    deliveredIds.remove(lastMessageModel.senderId)

                    var colorId: Int = R.color.colorGrey
                    var iconRes = R.drawable.ic_done_all_black_24dp

                    // With sender 5: read [5,7] becomes [7] and gives a double tick in the primary
                    // colour. Read [5] with delivered [5,9] gives a grey double tick. Both lists
                    // empty gives a grey single tick.
                    if (!CollectionsUtil.isEmpty(readIds))
                        colorId = R.color.colorPrimary
                    else if (CollectionsUtil.isEmpty(deliveredIds))
                        iconRes = R.drawable.ic_done_black_24dp

                    ivRead.setColorFilter(ContextCompat.getColor(context, colorId))
                    ivRead.setImageDrawable(ContextCompat.getDrawable(context, iconRes))
                } else
                    ivRead.makeGone()

            }
            else{
                ivRead.visibility = View.GONE
                tvDialogLastMessage.setAppearance(R.style.DialogLastMessageStyle)
                tvDialogLastDate.setAppearance(R.style.DialogLastDateStyle)
            }
            tvDialogLastDate.text = dialogViewModel.lastMessageDate
            // Replaces any listener left from an earlier bind.
            setOnClickListener{onClickListener(dialogViewModel.dialogModel)}
        }
    }

    override fun getLayout() = R.layout.li_search_text_chat
}
