/*
 * Renders call-log entries in the chat list as one delegate among those an AdapterDelegate-based
 * adapter consults by position. The delegate takes items whose messageType is CALL and inflates
 * item_chat_call. At bind time it decides whether the day header shows by comparing this item's
 * calendar day with the previous item's. The ViewHolder parses the message's systemInfo JSON into
 * a CallMessage. It then picks an outgoing, missed or incoming label and icon by comparing the
 * stored user id with the sender and the rejectIds, and appends the time. Tapping the label posts
 * an event to start a call of the same kind.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.GsonBuilder
import com.syrera.habar.R
import com.syrera.habar.base.models.CallMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.CallsEvent
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.TimeUtils
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import android.support.v7.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import java.util.Calendar

class ChatCallDelegate(
    activity: Activity,
    private val onLongClickListener: ((ChatMessageViewModel) -> Unit), private val onClickListener: ((ChatMessageViewModel) -> Unit)
) : AdapterDelegate<List<ChatMessageViewModel>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<ChatMessageViewModel>,
                               position: Int): Boolean {
        // Enum constants are singletons, so this identity check acts the same as ==.
        return items[position].messageType === MessageType.CALL
    }

    /**
     * The long-click and click lambdas from the constructor are handed to every holder, so the
     * hosting screen receives the bound ChatMessageViewModel.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_chat_call, parent, false)
        return ViewHolder(view, onLongClickListener, onClickListener)
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>,
                                  position: Int,
                                  holder: RecyclerView.ViewHolder,
                                  payloads: List<Any>) {
        // The date header is shown only when the day differs from the previous message
        (holder as ViewHolder).bind(items[position], if (position == 0) true else !Calendar.getInstance().apply {
            // Position 0 always shows the date, so position - 1 is only read when position >= 1.
            // The year and DAY_OF_YEAR are compared: messages at 10:00 and 23:00 on the same day
            // give no header on the second.
            timeInMillis = items[position - 1].message.date.time
        }.let { it[Calendar.YEAR] * 1000 + it[Calendar.DAY_OF_YEAR] }.equals(Calendar.getInstance().apply {
            // Each day key is year*1000 + DAY_OF_YEAR. A message on day 33 of year Y gives
            // Y*1000+33. DAY_OF_YEAR never exceeds 366, so two different days never share a key.
            timeInMillis = items[position].message.date.time
        }.let { it[Calendar.YEAR] * 1000 + it[Calendar.DAY_OF_YEAR] }))
    }

    class ViewHolder(itemView: View,
                     private val onLongClickListener: (ChatMessageViewModel) -> Unit,
                     private val onClickListener: (ChatMessageViewModel) -> Unit) :
            RecyclerView.ViewHolder(itemView) {

        fun bind(item: ChatMessageViewModel, isDate: Boolean) {
            val messageItem: ChatMessageViewModel = item
            val item: MessageModelEntity = messageItem.message
            // Views are recycled, so the selection overlay and both listeners are reset on every
            // bind to match the current item.
            itemView.findViewById<FrameLayout>(R.id.view_select)
                .makeVisibleOrGone(messageItem.isSelected)
            itemView.setOnLongClickListener {
                onLongClickListener.invoke(messageItem)
                true
            }
            itemView.setOnClickListener {
                onClickListener.invoke(messageItem)
            }
            val systemInfo: String = item.systemInfo
            // The !! throws when no user is stored, so binding needs a logged-in user. This id is
            // checked against the sender and the rejected ids.
            val id = SharedPrefsHelper.getInstance().qbUser!!.id
            // The JSON is parsed on every bind. On failure it logs and yields null, and then
            // tvType and tvDate keep whatever this recycled holder showed last.
            val chatMessage = try {
                GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                        .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                        .create()
                        .fromJson(systemInfo, ChatMessageType::class.java)
            } catch (e: Throwable) {
                Log.e("json -> toObject", systemInfo, e)
                null
            }
            chatMessage?.let {
                // Only CALL payloads update the views, and other types leave them untouched.
                when (chatMessage.type) {
                    MessageType.CALL -> {
                        // The cast relies on the deserializer returning a CallMessage for type
                        // CALL. Any other class would throw ClassCastException here.
                        val chI = chatMessage as CallMessage
                        val isRejected = chI.rejectIds.contains(id)
                        val isVideo = chI.isVideoCall

                        // The posted call type follows isVideo, so tapping a logged video call
                        // requests a video call and an audio entry requests an audio call.
                        itemView.findViewById<TextView>(R.id.tvType).setOnClickListener {
                            EventBus.getDefault().post(if (isVideo)
                                CallsEvent.CallType.START_VIDEO_CALL else
                                CallsEvent.CallType.START_AUDIO_CALL)
                        }

                        when {
                            // Branch order matters. The current user as sender always reads as
                            // outgoing, even if their id is also in rejectIds. Only then does
                            // rejection mean missed, and everything else is incoming.
                            id == item.senderId ->
                                itemView.findViewById<TextView>(R.id.tvType).text =
                                        itemView.context.getString(if (isVideo) R.string.OutcomeVideocall else R.string.OutcomeCall)
                                        .apply {
                                            // The apply block runs on the resource string before
                                            // it is assigned, only to set the left drawable. The
                                            // returned text is unchanged.
                                            itemView.findViewById<TextView>(R.id.tvType).setCompoundDrawablesWithIntrinsicBounds(
                                                    if (isVideo) R.drawable.ic_outcome_videocall else R.drawable.ic_outcome_audiocall, 0, 0, 0)
                                        }
                            isRejected ->
                                itemView.findViewById<TextView>(R.id.tvType).text =
                                        itemView.context.getString(if (isVideo) R.string.MissingVideoCall else R.string.MissingCall)
                                        .apply {
                                            itemView.findViewById<TextView>(R.id.tvType).setCompoundDrawablesWithIntrinsicBounds(
                                                    if (isVideo) R.drawable.ic_miss_videocall else R.drawable.ic_miss_audiocall, 0, 0, 0)
                                        }
                            else ->
                                itemView.findViewById<TextView>(R.id.tvType).text =
                                        itemView.context.getString(if (isVideo) R.string.IncomeVideoCall else R.string.IncomeCall)
                                        .apply {
                                            itemView.findViewById<TextView>(R.id.tvType).setCompoundDrawablesWithIntrinsicBounds(
                                                    if (isVideo) R.drawable.ic_income_videocall else R.drawable.ic_income_audiocall, 0, 0, 0)
                                        }
                        }
                        // This must run after the when above because it appends to the label just
                        // chosen, giving the label, a space and then the formatted time.
                        itemView.findViewById<TextView>(R.id.tvType).text = itemView.findViewById<TextView>(R.id.tvType).text.toString() + " " + TimeUtils.getTime(
                                item.date.time
                        )
                        if (isDate) {
                            itemView.findViewById<TextView>(R.id.tvDate).apply {
                                visibility = View.VISIBLE
                                text = TimeUtils.getDate(item.date.time)
                            }
                        } else {
                            // Hiding is needed because a recycled holder may still show the date
                            // from a previous item.
                            itemView.findViewById<TextView>(R.id.tvDate).visibility = View.GONE
                        }
                    }
                    else -> {}
                }
            }
        }
    }
}
