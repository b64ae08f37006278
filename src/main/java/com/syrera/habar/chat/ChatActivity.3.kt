package com.syrera.habar.chat

import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.google.gson.GsonBuilder
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.base.models.StickerAttachment
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import kotlinx.android.synthetic.main.activity_chat.*
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection

/**
 * Chat screen that also handles the additional panel, picked images and sticker clicks, and tracks
 * reply and multi-select modes.
 */
class ChatActivity : SessionChatBaseActivity(),
        ChatAdditionalFragment.OnAdditionalPanelClickListener,
        OnImagePickedListener, OnStickerClickListener {

    var chatAdapter: MessageAdapter? = null

    private var isAnswerMessageMode = false
    private var isSelectedMessagesMode = false

    private var returnToCallView: ReturnToCallView? = null
    private val callsManager = CallsManager.getInstance()

    /**
     * Positions in this list are used as adapter positions in notifyItemChanged, so its order must
     * match the adapter's.
     */
    private var data : MutableList<ChatMessageViewModel> = ArrayList()

    private fun setEditTextToAnswerMode() {
        // Only the first selected message is replied to. With none selected, nothing changes and
        // answer mode stays off.
        val chatMessage = data.firstOrNull { it.isSelected } ?: return
        val userCurrendId = SharedPrefsHelper.getInstance().qbUser!!.id

        // The user's own messages get a fixed label. An unknown sender shows an empty name.
        if (userCurrendId != chatMessage.message.senderId) {
            val answererName = UserHelper.getUserById(chatMessage.message.senderId)?.fullName ?: ""
            answerInfo.setMessageSenderName(answererName)
        } else {
            answerInfo.setMessageSenderName(resources.getString(R.string.SenderNameForReplyMessage))
        }

        when (chatMessage.messageType) {
            MessageType.TEXT -> {
                answerInfo.setTextMessage(chatMessage.message.text)
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.TEXT)
            }
            MessageType.ANSWER -> {
                val systemInfo = chatMessage.message.systemInfo?.let { json ->
                    try {
                        // Only fields marked with @Expose are read, and
                        // ChatMessageTypeDeserializer picks the concrete ChatMessageType. A parse
                        // failure is logged and yields null.
                        GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                                .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                                .create()
                                .fromJson(json, ChatMessageType::class.java)
                    } catch (e: Throwable) {
                        Log.e("json -> toObject", json, e)
                        null
                    }
                } as AnswerMessage

                answerInfo.setTextMessage(systemInfo.answerText ?: "")
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.TEXT)
            }
            MessageType.SOUND_ATTACHMENT -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.SOUND_MESSAGE)
            }
            MessageType.IMAGE_ATTACHMENT -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.IMAGE)
                val systemInfo = chatMessage.message.toSysInfo() as ImageAttachment

                answerInfo.setPreviewUrl(systemInfo.previewUrl)
            }
            MessageType.VIDEO_ATTACHMENT -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.VIDEO)
                val systemInfo = chatMessage.message.toSysInfo() as VideoAttachment

                answerInfo.setPreviewUrl(systemInfo.previewUrl)
            }
            MessageType.POST_CARD -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.POSTCARD)
                val systemInfo = chatMessage.message.toSysInfo() as PostCardAttachment

                answerInfo.setPreviewUrl(systemInfo.url)
            }
            MessageType.LOCATION -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.LOCATION)
                val systemInfo = chatMessage.message.toSysInfo() as LocationMessage

                answerInfo.setPreviewUrl(systemInfo.url)
            }
            MessageType.STICKER -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.STICKER)
                val systemInfo = chatMessage.message.toSysInfo() as StickerAttachment

                answerInfo.setStickerId(systemInfo.id)
            }
            MessageType.DOCUMENT_ATTACHMENT -> {
                answerInfo.setAnswerType(AnswerInfoView.AnswerType.DOCUMENT)
            }
            else -> {

            }
        }

        // The attachment icons stay hidden while replying. setEditTextToNormalMode shows them
        // again.
        hideAttachmentIcons()

        answerInfo.prepareControls()
        answerInfo.expand()
        // Set only after the panel is filled and expanded, and only when a message was selected.
        isAnswerMessageMode = true
    }

    private fun setEditTextToNormalMode() {
        isAnswerMessageMode = false

        showAttachmentIcons()

        answerInfo.collapse()
        answerInfo.reset()
    }

    /**
     * UI
     */

    private fun hideSelectedToolbar() {
        // Only items that were selected are rebound, one position at a time, rather than the whole
        // list.
        data.forEachIndexed { index, chatMessageViewModel ->
            if (chatMessageViewModel.isSelected) {
                chatMessageViewModel.isSelected = false
                chatAdapter?.notifyItemChanged(index)
            }
        }
        activity_chat_container_toolbar_select.makeGone()

        isSelectedMessagesMode = false

        // Answer mode depends on a selected message, so clearing the selection also leaves it.
        if (isAnswerMessageMode) {
            setEditTextToNormalMode()
        }
    }

    private fun hideVoiceRecorderPanel() {
        voiceRecorderPanel.destroy()
        voiceRecorderPanel.makeGone()
        textMessagePanel.makeVisible()
    }

    private val chatConnectionListener = object : ConnectionListener {
        override fun connectionClosedOnError(e: Exception) {
            // After a connection error the chat is destroyed, and the screen does not rebuild it
            // here.
            showErrorSnackbar(R.string.connection_error, e, null)

            chat.destroy()
        }

        override fun reconnectionSuccessful() {

        }

        override fun reconnectingIn(seconds: Int) {
            Log.d("Connection Listener", "reconnectingIn " + seconds)
        }

        override fun reconnectionFailed(error: Exception) {
            Log.d("Connection Listener", "reconnectionFailed " + error)
        }

        override fun connected(connection: XMPPConnection) {
            Log.d("Connection Listener", "connected")
        }

        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            Log.d("Connection Listener", "authenticated")
        }

        override fun connectionClosed() {
            Log.d("Connection Listener", "connectionClosed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        returnToCallView = findViewById(R.id.view_return_to_call)

        // Paired with removeConnectionListener in onDestroy, so the listener lives exactly as long
        // as the activity.
        ChatHelper.addConnectionListener(chatConnectionListener)

        setSupportActionBar(toolbar)

        rvMessages.setOnTouchListener { v, event ->
            hideKeyboard()
            hideAttachmentPanel()
            // Returning false lets the RecyclerView still get the touch, so scrolling keeps
            // working after the keyboard closes.
            false
        }

        rvMessages.setHasFixedSize(true)

        setupPopupKeyboard()
    }

    override fun onStart() {
        super.onStart()

        // While a call connection is active, the return-to-call banner is shown and the UI is
        // blocked. The timer runs only once the call itself has started.
        if (callsManager.connectionStarted) {
            returnToCallView?.show()

            if (callsManager.callStarted) {
                returnToCallView?.startTimer(callsManager.callStartedAt)
            }

            blockUI()
        } else {
            returnToCallView?.hide()

            unBlockUI()
        }

        if (isSelectedMessagesMode) {
            // Posted rather than called directly, so the selection is cleared on a later
            // main-thread pass, after the start callbacks have returned.
            Handler().post {
                hideSelectedToolbar()
            }
        }

        // Refreshed on every start, so it always names the chat shown most recently.
        ChatState.currentOpenedChatId = chatModel.getChatId()

        if (ChatState.historyWasRemoved) {
            chat.clearChat()
            // Reset after clearing, so one removal clears the history only once.
            ChatState.historyWasRemoved = false
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        ChatHelper.removeConnectionListener(chatConnectionListener)

        chat.destroy()
    }
}
