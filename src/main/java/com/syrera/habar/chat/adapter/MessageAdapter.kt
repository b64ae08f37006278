/*
 * Shows chat messages by handing view-type choice, view creation and binding to per-message-type
 * delegates. The delegates are registered in an AdapterDelegatesManager when the adapter is
 * constructed. Every delegate except the call one gets the same isPrivate flag, current user id
 * and dialog, plus whichever click, resend or share callbacks it needs. The data list is used as
 * passed in. The two update methods change messages inside that list and then redraw only the
 * affected row.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.syrera.habar.events.LoadImageAttachment
import com.syrera.habar.events.LoadVideoAttachment
import com.syrera.habar.extensions.toJson
import com.syrera.habar.utils.SharedPrefsHelper
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType

open class MessageAdapter(activity: Activity,
                      val data: List<ChatMessageViewModel>,
                      private val chatDialog: QBChatDialog,
                      query: String?,
                      onLongClickListener: (ChatMessageViewModel) -> Unit,
                      onClickListener: (ChatMessageViewModel) -> Unit,
                      onResendClickListener: (ChatMessageViewModel) -> Unit,
                      onShareLocationClickListener: (ChatMessageViewModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Lazy, but first read during init, since most delegates take it as a constructor argument.
     */
    private val isPrivate by lazy { chatDialog.type == QBDialogType.PRIVATE }
    private val delegatesManager: AdapterDelegatesManager<List<ChatMessageViewModel>> by lazy { AdapterDelegatesManager<List<ChatMessageViewModel>>() }

    init {
        // The `!!` throws a NullPointerException if no QuickBlox user is stored, so constructing
        // the adapter requires a saved user.
        val currentUserId = SharedPrefsHelper.getInstance().qbUser!!.id

        // Set up adapter delegates

        // Call message
        delegatesManager.addDelegate(ChatCallDelegate(activity, onLongClickListener, onClickListener))

        // Delegates are registered in order, and the manager picks the first delegate whose
        // isForViewType accepts an item. ChatCallDelegate is asked first, and ChatTextDelegate,
        // registered last, only gets items no earlier delegate claimed. Reordering these calls can
        // change which layout a message gets.
        delegatesManager
                // Sticker message
                .addDelegate(ChatStickerDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener))
                // Image message
                .addDelegate(ChatImageDelegate(isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener, query))
                // Video message
                .addDelegate(ChatVideoDelegate(isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener))
                // Postcard message
                .addDelegate(ChatPostcardDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener, query))
                // Location message
                .addDelegate(ChatLocationDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener,query))
                // Location message with share action
                .addDelegate(ChatLocationRightDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onShareLocationClickListener))
                // Answer message
                .addDelegate(ChatAnswerDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener,query))
                //Sound Message
                .addDelegate(ChatSoundDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener,onResendClickListener))
                //Document Message
                .addDelegate(ChatDocumentDelegate(isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener))
                // Text message
                .addDelegate(ChatTextDelegate(activity, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, query))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The whole list goes to the manager so the chosen delegate can read the item at this
        // position.
        delegatesManager.onBindViewHolder(data, position, viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(data, position)
    }

    /**
     * Reads the list size on every call, so the count always follows the current contents of data.
     */
    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Finds the first message whose id matches the event, stores the event's sysInfo as JSON in
     * that message, and rebinds just that row. For example, a match at index 3 triggers
     * notifyItemChanged(3). An id that is not in the list gives -1, and the event is ignored.
     */
    fun updateImageAttachment(event: LoadImageAttachment) {
        val updatePosition = data.indexOfFirst { it.message.id == event.message.id }
        if (updatePosition != -1) {
            data[updatePosition].message.systemInfo = event.sysInfo.toJson()
            notifyItemChanged(updatePosition)
        }
    }

    /**
     * Same lookup and in-place update as for images, applied to video attachment events.
     */
    fun updateVideoAttachment(event: LoadVideoAttachment) {
        val updatePosition = data.indexOfFirst { it.message.id == event.message.id }
        if (updatePosition != -1) {
            data[updatePosition].message.systemInfo = event.sysInfo.toJson()
            notifyItemChanged(updatePosition)
        }
    }
}
