/*
 * Renders chat messages of type STICKER in a RecyclerView built from adapter delegates. The
 * delegate claims positions whose view model is a sticker and inflates the sticker layout. It then
 * decides whether the date header is shown by comparing the calendar day with the previous item.
 * The holder hands shared header, name, time, status and selection work to its MessageViewHolder
 * base. It then reads the sticker id from the message's system info and shows the drawable
 * resource with the matching name.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.StickerAttachment
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.extensions.setColor
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.chat.model.QBChatDialog
import java.util.Calendar

class ChatStickerDelegate(activity: Activity,
                          private val isPrivate: Boolean,
                          val currentUserId: Int,
                          val chatDialog: QBChatDialog,
                          private val onLongClickListener: (ChatMessageViewModel) -> Unit,
                          private val onClickListener: (ChatMessageViewModel) -> Unit)
    : AdapterDelegate<List<ChatMessageViewModel>>() {

    private val inflater: LayoutInflater = activity.layoutInflater

    /**
     * Positions whose view model has any other message type are left to the adapter's other
     * delegates.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>,
                               position: Int): Boolean =
            items[position].messageType == MessageType.STICKER

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val layout = R.layout.item_chat_sticker
        val view = inflater.inflate(layout, parent, false)
        // The click and long-click callbacks are passed to every holder so the base class can
        // report the tapped view model.
        return ViewHolder(view, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener)
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>,
                                  position: Int,
                                  holder: RecyclerView.ViewHolder,
                                  payloads: MutableList<Any>) {
        val vh = holder as ViewHolder
        val messageInfo = items[position]
        val message = messageInfo.message
        // The first item has no predecessor, so it always shows the date header and receives a
        // null previous item.
        var prevItem: ChatMessageViewModel? = null
        var isDate = true
        if (position > 0) {
            prevItem = items[position - 1]
            // Year and day-of-year of both messages in the default time zone; the header is hidden when
            // they match. E.g. 23:50 and 00:10 the next day give different days, so the header is
            // shown.
            val prevDate = Calendar.getInstance().run {
                // Each day is encoded as year times 1000 plus day of year. Day 365 of 2023 gives
                // 2023365 and day 1 of 2024 gives 2024001, so two dates produce the same key only
                // on the same calendar day, since day of year never exceeds 366.
                timeInMillis = prevItem.message.date.time
                get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
            }
            val nextDate = Calendar.getInstance().run {
                timeInMillis = message.date.time
                get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
            }
            if (prevDate == nextDate)
                isDate = false
        }
        vh.bind(messageInfo, prevItem, isDate)
    }

    class ViewHolder(itemView: View,
                     isPrivate: Boolean,
                     currentUserId: Int,
                     chatDialog: QBChatDialog,
                     onLongClickListener: (ChatMessageViewModel) -> Unit,
                     onClickListener: (ChatMessageViewModel) -> Unit)
        : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener) {

        /**
         * The status icon is tinted white for sticker rows instead of using the base class
         * colouring.
         */
        override fun setColorToStatus(statusView: ImageView) {
            statusView.setColor(R.color.white)
        }

        fun bind(item: ChatMessageViewModel,
                 prevItem: ChatMessageViewModel?,
                 isDate: Boolean) {
            val message = item.message

            val statusView = itemView.findViewById<ImageView>(R.id.ivStatus)
            val mainLayout = itemView.findViewById<ConstraintLayout>(R.id.container)
            val authorNameView = itemView.findViewById<TextView>(R.id.tvName)
            val dateView = itemView.findViewById<TextView>(R.id.tvDate)
            val timeView = itemView.findViewById<TextView>(R.id.tvTime)
            val stickerSelectedView = itemView.findViewById<FrameLayout>(R.id.view_select)

            // initViews runs first, so the sticker-specific work below can override whatever it
            // sets on the shared container.
            initViews(item, prevItem, isDate, statusView, mainLayout, authorNameView, dateView, timeView, stickerSelectedView)

            // Both casts throw ClassCastException if the message is not a MessageModel or its
            // system info is not a StickerAttachment. Binding relies on isForViewType having
            // matched STICKER.
            val messageModel = message as MessageModel
            val stickerAttachment = messageModel.toSysInfo() as StickerAttachment

            val stickerView = itemView.findViewById<RoundedImageView>(R.id.rivImageView)
            // The drawable is found by the name sticker_ plus the attachment id in the app's
            // package. getIdentifier returns 0 when no drawable has that name.
            val resId = itemView.resources.getIdentifier("sticker_${stickerAttachment.id}", "drawable", HabarApp.getInstance().packageName)
            stickerView.setImageResource(resId)

            // This is the same view as mainLayout, looked up again. Clearing its background after
            // initViews leaves the sticker drawn without any background that initViews applied.
            val container = itemView.findViewById<ConstraintLayout>(R.id.container)
            container.setBackground(null)
        }
    }
}
