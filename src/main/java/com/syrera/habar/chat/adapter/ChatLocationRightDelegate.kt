/*
 * Renders chat rows for messages whose type is LOCATION_RIGHT, as one delegate of an
 * adapter-delegates RecyclerView adapter. isForViewType claims matching positions, and
 * onCreateViewHolder inflates the row and hands the constructor's flags and callbacks to a new
 * ViewHolder. onBindViewHolder decides from the previous list item whether a date header is
 * needed, then ViewHolder.bind fills the common views through the inherited initViews. It also
 * sets the location text and shows the share button only when the message allows it.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.MessageModel
import com.syrera.habar.utils.getLocationRightMessage
import com.syrera.habar.utils.isLocationRightEnabled
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.quickblox.chat.model.QBChatDialog

import java.util.Calendar

/**
 * The constructor values are not used here except to be passed unchanged into each ViewHolder, and
 * each callback receives the bound ChatMessageViewModel.
 */
class ChatLocationRightDelegate(activity: Activity, private val isPrivate: Boolean, val currentUserId: Int,
                                val chatDialog: QBChatDialog,
                                private val onLongClickListener: (ChatMessageViewModel) -> Unit,
                                private val onClickListener: (ChatMessageViewModel) -> Unit,
                                private val onShareLocationClickListener: (ChatMessageViewModel) -> Unit) : AdapterDelegate<List<ChatMessageViewModel>>() {

    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        // Indexes the list directly, so position must be within items.
        return items[position].messageType == MessageType.LOCATION_RIGHT
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        val viewHolder = holder as ViewHolder
        // A fresh Calendar in the default time zone is created per bind, so "same day" is judged
        // in the device's local time.
        val dateCalendarCurrent: Calendar = Calendar.getInstance()
        val item = items[position]
        val message = item.message

        var previousItem: ChatMessageViewModel? = null
        // The date header is shown unless the previous message is from the same day
        var isDate = true
        // At position 0 there is no previous item, so isDate stays true and the first row always
        // shows its date.
        if (position > 0) {
            previousItem = items[position - 1]
        }
        if (previousItem != null) {
            // One Calendar is reused for both dates: set to the previous message, read its day,
            // then reset to this message. The year and DAY_OF_YEAR are compared.
            dateCalendarCurrent.timeInMillis = previousItem.message.date.time
            val currentDay = dateCalendarCurrent.get(Calendar.DAY_OF_YEAR)
            val currentYear = dateCalendarCurrent.get(Calendar.YEAR)

            dateCalendarCurrent.timeInMillis = message.date.time
            val messageDay = dateCalendarCurrent.get(Calendar.DAY_OF_YEAR)
            // Both day and year must match. Day 10 of one year against day 10 of the next year
            // matches on day only, so the header is still shown.
            if (currentDay == messageDay && currentYear == dateCalendarCurrent.get(Calendar.YEAR)) {
                isDate = false
            }
        }

        // The previous item is passed on as well as the flag, for use by the inherited initViews.
        viewHolder.bind(item, previousItem, isDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view = inflater.inflate(R.layout.item_location_right_message, parent, false)
        return ViewHolder(view, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onShareLocationClickListener)
    }

    class ViewHolder(
            itemView: View,
            isPrivate: Boolean, currentUserId: Int,
            chatDialog: QBChatDialog,
            onLongClickListener: (ChatMessageViewModel) -> Unit,
            onClickListener: (ChatMessageViewModel) -> Unit,
            private val onShareLocationClickListener: (ChatMessageViewModel) -> Unit) : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener) {

        fun bind(item: ChatMessageViewModel, prevItem: ChatMessageViewModel?, isDate: Boolean) {
            val message = item.message
            // Views are looked up on every bind rather than cached in fields.
            val tvStatus = itemView.findViewById<ImageView>(R.id.ivStatus)
            val clContainer = itemView.findViewById<ConstraintLayout>(R.id.container)
            val tvUserName = itemView.findViewById<TextView>(R.id.tvName)
            val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
            val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
            val flSelect = itemView.findViewById<FrameLayout>(R.id.view_select)

            // The status, container, name, date, time and selection views are handed to the
            // inherited initViews, which decides what they show.
            initViews(item, prevItem, isDate, tvStatus, clContainer, tvUserName, tvDate, tvTime, flSelect)

            itemView.makeVisible()
            val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)
            // The cast throws ClassCastException if the entity is not a MessageModel. Past this
            // line, message is smart-cast, so the next check uses MessageModel directly.
            tvMessage.text = (message as MessageModel).getLocationRightMessage()
            // Both branches set the button's visibility because holders are recycled. The listener
            // is replaced on every bind so it reports the current item, not one from an earlier
            // bind.
            if (message.isLocationRightEnabled()) {
                val tvShareLocation = itemView.findViewById<TextView>(R.id.item_location_right_message_button)
                tvShareLocation.setOnClickListener { onShareLocationClickListener.invoke(item) }
                tvShareLocation.makeVisible()
            } else {
                val tvShareLocation = itemView.findViewById<TextView>(R.id.item_location_right_message_button)
                tvShareLocation.makeGone()
            }
        }
    }
}
