/*
 * Binds ChatViewModel rows to the chat list and keeps two more pieces of state beside them: the
 * selected positions and the ids of chats that are muted at the moment. Callers replace or trim
 * the rows, push message events and mute lists, and toggle selection. Each method that changes one
 * of these ends in a notify call. onBindViewHolder reads all three for every row and passes clicks
 * and long clicks to OnDialogListener with the row's position at the time of the click.
 */
package com.syrera.habar.chat.adapter

import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MuteModel
import com.syrera.habar.extensions.isToday
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.TimeUtils
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import java.util.Date

/**
 * The chat list: one row per dialog with its last message, unread count and mute mark. A long
 * click starts selection; selected rows are shown activated.
 */
class DialogsAdapter(private val fragment: Fragment, private val listener: OnDialogListener)
    : RecyclerView.Adapter<DialogsAdapter.DialogViewHolder>() {

    val data = ArrayList<ChatViewModel>()
    /**
     * Stores positions, not chats. The LinkedHashSet keeps selection order for selectedItems, and
     * every method here that removes or reorders rows clears it, so no stored position can end up
     * pointing at a different chat.
     */
    private val selectedPositions = LinkedHashSet<Int>()
    /**
     * Holds only the chats whose mute was in force when updateMuteItems last ran.
     */
    private val mutedChatIds = HashSet<String>()
    private val myId get() = SharedPrefsHelper.getInstance().qbUserId

    val selectedItemsCount get() = selectedPositions.size
    /**
     * Maps each selected position to its current row, in the order the rows were selected.
     */
    val selectedItems: List<ChatViewModel> get() = selectedPositions.map { data[it] }

    fun setData(items: ArrayList<ChatViewModel>) {
        data.clear()
        data.addAll(items)
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    fun removeDialogs(dialogIds: List<String>) {
        data.removeAll { it.dialogModel.chatId in dialogIds }
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    /** The dialog of the message shows it as its last one and moves to the top. */
    fun newMessageReceived(message: MessageModel) {
        val index = data.indexOfFirst { it.dialogModel.chatId == message.chatId }
        if (index < 0) return
        val item = data.removeAt(index)
        item.setLastMessage(message)
        // Only messages from others raise the unread count. For example, a dialog at index 3 with
        // 2 unread that gets a message from someone else ends up at index 0 with 3 unread.
        if (message.senderId != myId) item.unreadMessageCount++
        data.add(0, item)
        // Moving a row to the top shifts the positions of the rows it passes, so the selection is
        // dropped.
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    /** A change of the last message (e.g. its read status) is shown in its row. */
    fun messageUpdated(message: MessageModel) {
        // The row is found by the id of its last message, so an update to any older message leaves
        // the list unchanged.
        val index = data.indexOfFirst { it.lastMessageModel?.id == message.id }
        if (index < 0) return
        data[index].setLastMessage(message)
        notifyItemChanged(index)
    }

    fun clearDialogsMessages(dialogIds: List<String>) {
        data.forEachIndexed { index, item ->
            if (item.dialogModel.chatId in dialogIds) {
                item.clearMessages()
                notifyItemChanged(index)
            }
        }
    }

    fun updateMuteItems(muteModels: List<MuteModel>) {
        val now = Date()
        mutedChatIds.clear()
        // A mute counts when it has no end time or while its end time is still ahead. One ending
        // in an hour is kept, and one that ended an hour ago is dropped. A mute that expires after
        // this call still shows until the next call.
        mutedChatIds.addAll(muteModels.filter { it.endTime == null || now.before(it.endTime) }.map { it.chatId })
        notifyDataSetChanged()
    }

    fun toggleSelection(position: Int) {
        // remove returns false when the position was not selected, and the position is then added,
        // so each call flips the row.
        if (!selectedPositions.remove(position)) selectedPositions.add(position)
        notifyItemChanged(position)
    }

    fun clearSelections() {
        selectedPositions.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            DialogViewHolder(LayoutInflater.from(fragment.context ?: parent.context).inflate(R.layout.item_dialog, parent, false))

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        val item = data[position]
        with(holder) {
            icon.setModel(item.dialogModel)
            name.text = item.dialogName
            lastMessage.text = item.lastMessage
            lastDate.text = item.lastMessageDate
            unreadCount.text = item.unreadMessageCount.toString()
            unreadCount.visibility = if (item.unreadMessageCount > 0) View.VISIBLE else View.GONE
            // A tick only on my own last message: a primary double tick once someone read it, a
            // grey double tick once delivered, else a single one.
            val last = item.lastMessageModel
            read.visibility = if (last != null && last.senderId == myId) View.VISIBLE else View.GONE
            if (last != null) {
                // True when the id list holds anyone besides the sender; a null list counts as
                // empty.
                val others = { ids: List<Int>? -> ids.orEmpty().any { it != last.senderId } }
                read.setColorFilter(ContextCompat.getColor(itemView.context,
                        if (others(last.readIds)) R.color.colorPrimary else R.color.colorGrey))
                // For example, readIds [sender, 7] gives the primary double tick. readIds [sender]
                // with deliveredIds [7] gives a grey double tick, and neither gives a grey single
                // tick.
                read.setImageResource(if (others(last.readIds) || others(last.deliveredIds))
                    R.drawable.ic_done_all_black_24dp else R.drawable.ic_done_black_24dp)
            }
            mute.visibility = if (item.dialogModel.chatId in mutedChatIds) View.VISIBLE else View.GONE
            // Set on every bind because holders are reused; otherwise a recycled row would keep
            // another row's activated look.
            itemView.isActivated = position in selectedPositions
            // adapterPosition is read when the click happens, since the row may have moved after
            // it was bound.
            itemView.setOnClickListener { listener.onClickDialog(item.dialogModel, holder.adapterPosition) }
            itemView.setOnLongClickListener {
                listener.onLongClick(item.dialogModel, holder.adapterPosition)
                true
            }
        }
    }

    class DialogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: RoundedTextAvatar = view.findViewById(R.id.ivDialogIcon)
        val name: TextView = view.findViewById(R.id.tvDialogName)
        val lastMessage: TextView = view.findViewById(R.id.tvDialogLastMessage)
        val lastDate: TextView = view.findViewById(R.id.tvDialogLastDate)
        val unreadCount: TextView = view.findViewById(R.id.tvDialogUnreadCount)
        val read: ImageView = view.findViewById(R.id.ivRead)
        val mute: ImageView = view.findViewById(R.id.ivDialogMute)
    }

    /**
     * What a row shows of a dialog, taken from the stored chat and its last stored message.
     */
    class ChatViewModel(val dialogModel: ChatModel) {
        /**
         * Computed once when the model is built; later changes to the chat don't update it.
         */
        val dialogName: String = QbDialogUtils.getDialogName(dialogModel)
        var lastMessage: String = dialogModel.lastMessageText.orEmpty()
            private set
        var lastMessageUserId: Int? = dialogModel.lastMessageUserId
            private set
        var unreadMessageCount: Int = dialogModel.unreadMessageCount ?: 0
        /**
         * Looked up through ChatHelper when the model is built, so the tick state starts from the
         * stored last message.
         */
        var lastMessageModel: MessageModel? = ChatHelper.getLastMessageByChatId(dialogModel.chatId)
            private set
        var lastMessageDate: String = format(dialogModel.lastMessageDate)
            private set

        internal fun setLastMessage(message: MessageModel) {
            lastMessageModel = message
            lastMessage = message.text.orEmpty()
            lastMessageUserId = message.senderId
            lastMessageDate = format(message.date)
        }

        internal fun clearMessages() {
            lastMessageModel = null
            lastMessage = ""
            lastMessageDate = ""
            unreadMessageCount = 0
        }

        /** Today's messages show the time, older ones the day. */
        private fun format(date: Date?): String = when {
            date == null -> ""
            date.isToday() -> TimeUtils.getTime(date.time)
            else -> TimeUtils.getDate(date.time)
        }
    }
}
