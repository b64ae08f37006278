package com.syrera.habar.chat

import android.content.Intent
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.view.MenuItem
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.chat.interactors.ChangeData
import com.syrera.habar.chat.interactors.ChangeType
import com.syrera.habar.chat.interactors.ChatInteractor
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.extensions.extras
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import com.syrera.habar.view.popup.StickersPopupWindow
import com.quickblox.chat.model.QBChatDialog
import github.ankushsachdeva.emojicon.EmojiconsPopup
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import java.util.ArrayList
import java.util.Date

class ChatActivity : SessionChatBaseActivity(),
        ChatAdditionalFragment.OnAdditionalPanelClickListener,
        OnImagePickedListener, OnStickerClickListener {

    companion object {

        /**
         * The two request codes must differ so results can be told apart.
         */
        private const val REQUEST_CODE_SELECT_PEOPLE = 752
        private const val REQUEST_CODE_SEND_POSTCARD = 753
        private val TAG = "#HABAR " + ChatActivity::class.java.simpleName
        /**
         * 100 × 1000 × 1000 = 100,000,000, a decimal limit rather than 100 × 1024 × 1024 =
         * 104,857,600.
         */
        const val MAX_FILE_SIZE_TO_SEND: Int = 100 * 1000 * 1000

    }

    private var data: MutableList<ChatMessageViewModel> = ArrayList()
    private val qbChat: QBChatDialog by lazy {
        // Uses the cached dialog for dialogId when present, otherwise builds one from chatModel.
        ChatHelper.getQbChatDialogs()[dialogId] ?: ChatHelper.toQbChat(chatModel)
    }
    val chat: ChatInteractor by lazy {
        initChatInteractor()
    }
    internal var chatAdapter: MessageAdapter? = null
    private var isAttachmentPanelAnimated = false
    private var loadMoreItemsThreshold = 5
    // -1 means no custom keyboard has been selected
    internal var isAndroidKeyboard = SharedPrefsHelper.getInstance().selectedKeyBoard == -1
    private var isSelectedMessagesMode = false
    private var isAnswerMessageMode = false
    private var snackbar: Snackbar?=null
    private val callsManager = CallsManager.getInstance()
    private var audioCallBtn: MenuItem?=null
    private var videoCallBtn: MenuItem?=null
    private var returnToCallView: ReturnToCallView?=null
    private var emojiPopup: EmojiconsPopup?=null
    private var isMicrophoneAvailable = true



    var chatModel: ChatModel by extras<ChatModel>("KEY_CHAT", null)
        private set
    private var query: String by extras<String>("KEY_MESSAGE_QUERY", null)
    private var messageId: String by extras<String>("KEY_MESSAGE_ID", null)
    private var messageDate: Date by extras<Date>("KEY_MESSAGE_DATE", null)
    private val dialogId: String by extras<String>("KEY_DIALOG_ID", null)
    private val chatForSearch: Boolean by extras<Boolean>("KEY_CHAT_FOR_SEARCH", false)

    private val stickerPopupWindow: StickersPopupWindow by lazy {
        StickersPopupWindow(this)
    }
    /**
     * Every connection callback is a no-op.
     */
    private val chatConnectionListener = object : ConnectionListener {
        override fun connected(connection: XMPPConnection) {}
        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {}
        override fun connectionClosed() {}
        override fun connectionClosedOnError(e: Exception) {}
        override fun reconnectionSuccessful() {}
        override fun reconnectingIn(seconds: Int) {}
        override fun reconnectionFailed(e: Exception) {}
    }

    /**
     * Building the interactor also subscribes this activity to its change events, so the first
     * read of chat starts list updates.
     */
    private fun initChatInteractor(): ChatInteractor {
        val chat = ChatInteractor(this, qbChat, messageId, messageDate)
        val obs = chat.changeEvents
        obs.subscribe({ handleListChanges(it) },{ handleErrors(it)})
        return chat
    }
    /**
     * Positions and counts come from the interactor and must match data already changed in the
     * adapter's list before each notify call.
     */
    private fun handleListChanges(changeData: ChangeData) {
        val changeType = changeData.changeType
        val position = changeData.position
        val count = changeData.count
        val haveToScroll = changeData.haveToScroll
        when (changeType) {
            ChangeType.ADD -> {
                chatAdapter?.notifyItemInserted(position)
                // The scroll to the last item is posted 200 ms later instead of running at once
                // inside the insert notification.
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter.itemCount - 1)
                }, 200)
            }
            ChangeType.ADDRANGE -> {
                chatAdapter?.notifyItemRangeInserted(position, count)
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter.itemCount - 1)
                }, 200)
            }
            ChangeType.UPDATE-> {
                chatAdapter?.notifyItemChanged(position)
            }
            ChangeType.REMOVE -> {
                chatAdapter?.notifyItemRemoved(position)
            }
            ChangeType.INSERT-> {
                chatAdapter?.notifyItemInserted(position)
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter.itemCount - 1)
                }, 200)
            }
            ChangeType.CLEAN -> {
                chatAdapter?.notifyDataSetChanged()
            }
            // Jumps to the position the interactor chose, not to the end, and does so without
            // delay.
            ChangeType.ADDRANGE_WITH_NAVIGATE -> {
                chatAdapter?.notifyItemRangeInserted(position, count)
                findViewById<RecyclerView>(R.id.rvMessages).scrollToPosition(changeData.scrollToPosition)
            }
            ChangeType.TYPING -> {
                // For TYPING the extra must be a SpannableString, or this cast throws.
                findViewById<TextView>(R.id.tvSubTitle).text=changeData.extra as SpannableString
            }
            ChangeType.TYPING_STOP -> {
                // When typing stops, the subtitle returns to the last-activity text.
                findViewById<TextView>(R.id.tvSubTitle).text=chat.lastActivity
            }
            ChangeType.LAST_ACTIVITY -> {
                findViewById<TextView>(R.id.tvSubTitle).text=chat.lastActivity
            }

        }

    }
    /**
     * Stream errors are shown in a snackbar under the generic error title.
     */
    private fun handleErrors(e: Throwable ) {
        showErrorSnackbar(R.string.Errors, e, null)

    }

    /**
     * The current instance is finished and a new one started, so the new intent's extras are read
     * fresh instead of the old ones held by the lazy and extras-backed properties.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finish()
        this.startActivity(intent)
    }

}
