/*
 * Binds one chat message row. initViews first marks the message read, locally and on the server,
 * then picks a status icon for outgoing messages, chooses the balloon background and screen side,
 * and fills in sender name, date, time, click handlers and selection state. Whether a message is
 * outgoing is judged against the user stored in shared preferences, while read and delivered
 * checks use the constructor's currentUserId. initResendButton separately places a resend button
 * left of outgoing bubbles and right of incoming ones. Subclasses may override the two status
 * colour methods.
 */
package com.syrera.habar.chat.adapter

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.getLastUserUpdate
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.TimeUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.extensions.setColor
import com.syrera.habar.utils.extensions.setImageDrawable
import com.syrera.habar.utils.notifications.ChatNotificationUtils
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.CollectionsUtil

/**
 * isPrivate hides sender names on incoming messages, and the two listeners receive the bound view
 * model on click and on long press.
 */
open class MessageViewHolder(itemView: View,
                             private val isPrivate: Boolean,
                             val currentUserId: Int,
                             val chatDialog: QBChatDialog,
                             private val onLongClickListener: (ChatMessageViewModel) -> Unit,
                             private val onClickListener: (ChatMessageViewModel) -> Unit) : RecyclerView.ViewHolder(itemView) {

    companion object {
        private val TAG = "#HABAR ${MessageViewHolder::class.java.simpleName}"
    }


    /**
     * Binding also marks the message read on the server whenever readIds lacks currentUserId, and
     * adds currentUserId to readIds.
     */
    fun initViews(messageVM: ChatMessageViewModel,
                  prevMessageVM: ChatMessageViewModel?,
                  isDate: Boolean,
                  ivStatus: ImageView,
                  container: View,
                  tvName: TextView,
                  tvDate: TextView,
                  tvTime: TextView,
                  selectView: View) {
        val message = messageVM.message
        //create and check read status
        readMessage(message as MessageModel)
        val isOutgoingMessage = isOutgoing(message)

        if (!isOutgoingMessage) {
            ivStatus.visibility = View.GONE
        }
        else {

            val readIds = message.readIds
            val deliveredIds = message.deliveredIds
            // Priority is read, then delivered, then pending, then sent. Only ids other than
            // currentUserId count. Example: with currentUserId 5, readIds [5] and deliveredIds [5,
            // 9], the read test fails and the delivered branch shows grey double ticks.
            if (!CollectionsUtil.isEmpty(readIds) && readIds.any { id -> id != currentUserId }) {
                ivStatus.visibility = View.VISIBLE
                ivStatus.setImageDrawable(R.drawable.ic_done_all_black_24dp)
                setColorToStatusIfRead(ivStatus)
            }
            //check delivered status
            else if (!CollectionsUtil.isEmpty(deliveredIds) && deliveredIds.any { id -> id != currentUserId }) {
                ivStatus.visibility = View.VISIBLE
                ivStatus.setImageDrawable(R.drawable.ic_done_all_black_24dp)
                setColorToStatus(ivStatus)
            }
            else if (message.status == MessageStatus.PENDING.code) {
                ivStatus.visibility = View.VISIBLE
                ivStatus.setImageDrawable(R.drawable.ic_pending_status_24dp)
                setColorToStatus(ivStatus)
            }
            else {
                ivStatus.visibility = View.VISIBLE
                ivStatus.setImageDrawable(R.drawable.ic_done_black_24dp)
                setColorToStatus(ivStatus)
            }
        }


        // The cast throws unless the container sits directly inside a ConstraintLayout.
        val params = container.layoutParams as ConstraintLayout.LayoutParams;
        if (isOutgoingMessage) {
            // A message from the same side as the previous one gets the "ext" balloon. The first
            // row has a null prevMessageVM, so it gets the normal balloon.
            if (prevMessageVM != null  && isOutgoing(prevMessageVM.message as MessageModel)) {
                container.setBackgroundResource(R.drawable.balloon_outgoing_normal_ext)
            } else {
                container.setBackgroundResource(R.drawable.balloon_outgoing_normal)
            }
            // A bias of 1 pushes the bubble to the right edge, and a bias of 0 pushes it to the
            // left.
            params.horizontalBias = 1F
            tvName.visibility = View.GONE
        } else {
            if (prevMessageVM != null && !isOutgoing(prevMessageVM.message as MessageModel)) {
                container.setBackgroundResource(R.drawable.balloon_incoming_normal_ext)
            } else {
                container.setBackgroundResource(R.drawable.incoming_msg_baloon)
            }
            params.horizontalBias = 0F
            if (isPrivate) {
                tvName.visibility = View.GONE
            } else {
                // If the sender is not found locally, tvName is hidden.
                val user = UserHelper.getUserById(message.senderId)
                if (user != null) {
                    tvName.visibility = View.VISIBLE
                    tvName.text = user.fullName
                } else {
                    tvName.visibility = View.GONE
                }
            }
        }

        // The params are assigned back so the changed bias takes effect on the view.
        container.layoutParams = params
        // isDate comes from the caller, which decides where a date header belongs.
        if (isDate) {
            tvDate.visibility = View.VISIBLE
            tvDate.text = TimeUtils.getDate(message.date.time)
        }
        else {
            tvDate.visibility = View.GONE
        }
        tvTime.text = TimeUtils.getTime(message.date.time)

        container.setOnLongClickListener {
            onLongClickListener(messageVM)
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
        container.setOnClickListener {
            onClickListener(messageVM)
        }
        selectView.makeVisibleOrGone(messageVM.isSelected)
    }

    /**
     * A null senderId counts as incoming. The !! throws if no user is stored in shared
     * preferences.
     */
    fun isOutgoing(chatMessage: MessageModel): Boolean {
        val currentUser = SharedPrefsHelper.getInstance().qbUser
        return chatMessage.senderId != null && chatMessage.senderId == currentUser!!.id
    }

    fun initResendButton(resendButton: ImageView,
                         container: View,
                         messageVM: ChatMessageViewModel,
                         constraintLayout: ConstraintLayout) {
        val message = messageVM.message

        val constraintSet = ConstraintSet()
        // The clone copies the layout's current constraints, so only the resend button's
        // horizontal links change on applyTo.
        constraintSet.clone(constraintLayout);
        if (isOutgoing(message as MessageModel)) {
            constraintSet.connect(resendButton.id, ConstraintSet.RIGHT, container.id, ConstraintSet.LEFT)
            // The opposite side is cleared so that a constraint left by an earlier bind of this
            // recycled row does not pin both sides.
            constraintSet.clear(resendButton.id, ConstraintSet.LEFT);
        } else {
            constraintSet.connect(resendButton.id, ConstraintSet.LEFT, container.id, ConstraintSet.RIGHT)
            constraintSet.clear(resendButton.id, ConstraintSet.RIGHT);
        }
        constraintSet.applyTo(constraintLayout)
    }

    fun makeVisible(view: View) = view.makeVisible()

    fun makeGone(view: View) = view.makeGone()

    open fun setColorToStatus(statusView: ImageView) {
        statusView.setColor(R.color.colorGrey)
    }

    open fun setColorToStatusIfRead(statusView: ImageView) {
        statusView.setColor(R.color.colorPrimary)
    }

    /**
     * True only when readIds is non-empty and holds currentUserId.
     */
    private fun isRead(chatMessage: MessageModel): Boolean {
        val readIds = chatMessage.readIds
        return !CollectionsUtil.isEmpty(readIds) && readIds.contains(currentUserId)
    }

    private fun readMessage(chatMessage: MessageModel) {
        if (!isRead(chatMessage)) {
            // The receipt carries only the id, the sender and a lastUserUpdate property, not the
            // message body.
            val message = QBChatMessage()
            message.setProperty("lastUserUpdate", getLastUserUpdate())
            message.id = chatMessage.id
            message.senderId = chatMessage.senderId

            // The local unread count drops before the server call. Both callbacks only refresh
            // notifications, so a failed call does not restore it. The message counts as read from
            // here on, so binding its row again drops the count no further.
            ChatHelper.decreaseUnreadMessagesCount(chatDialog.dialogId)
            (chatMessage as MessageModelEntity).readIds = chatMessage.readIds.orEmpty() + currentUserId
            chatDialog.readMessage(message, object : QBEntityCallback<Void?> {
                override fun onSuccess(result: Void?, b: Bundle?) {
                    ChatNotificationUtils.refreshUnreadMessages()
                }

                override fun onError(e: QBResponseException?) {
                    ChatNotificationUtils.refreshUnreadMessages()
                }
            })
        }
    }
}
