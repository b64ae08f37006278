package com.syrera.habar.chat

import android.content.Intent
import android.graphics.Rect
import android.support.text.emoji.widget.EmojiEditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.select.SelectUserOrChatActivity
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import com.pixplicity.easyprefs.library.Prefs

class ChatActivity : SessionChatBaseActivity(),
        ChatAdditionalFragment.OnAdditionalPanelClickListener,
        OnImagePickedListener, OnStickerClickListener {

    internal lateinit var chatAdapter: MessageAdapter

    private var isAnswerMessageMode = false
    private var isSelectedMessagesMode = false

    private var data: MutableList<ChatMessageViewModel> = mutableListOf()

    private var loadMoreItemsThreshold = 0

    internal var isAndroidKeyboard = false

    override fun initViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<HabarKeyboardView>(R.id.keyboardView).setView(this, object : HabarKeyboardView.OnKeyGetListener {
            override fun onKey(key: String) {
                onTextChanged(key)
            }
        })

        val isActivateEnterButtonSending = Prefs.getBoolean("KEY_CHAT_SETTINGS_ENTER", true)

        val etMessage = findViewById<EmojiEditText>(R.id.etMessage)
        etMessage.setOnTouchListener{ view, event ->
            view.onTouchEvent(event)
            showKeyboard()
            return@setOnTouchListener true
        }
        etMessage.setOnEditorActionListener { textView, actionID, keyEvent ->
            when {
                // The send action taps the send button, so both paths share one send path.
                actionID == EditorInfo.IME_ACTION_SEND -> {
                    findViewById<ImageButton>(R.id.ivSend).callOnClick()
                    true
                }
                // Enter sends only when the setting is on, which is its default. Otherwise the
                // editor action is not consumed.
                isActivateEnterButtonSending -> {
                    if (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        findViewById<ImageButton>(R.id.ivSend).callOnClick()
                        true
                    } else false
                }
                else -> false
            }

        }

        // Enter-to-send needs a single-line field with the send IME action. Otherwise Enter
        // inserts a new line.
        if (isActivateEnterButtonSending) {
            etMessage.inputType = InputType.TYPE_CLASS_TEXT
            etMessage.setSingleLine(true)
            etMessage.imeOptions = EditorInfo.IME_ACTION_SEND
        }else {
            etMessage.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
            etMessage.setSingleLine(false)
            etMessage.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        }


        etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus is reapplied with the same single-line mode before the keyboard opens.
                etMessage.setSingleLine(isActivateEnterButtonSending)
                showKeyboard()
            }
        }

        val layoutManager = LinearLayoutManager(this)
        // Messages stack from the end, so the newest ones sit at the bottom of the list.
        layoutManager.stackFromEnd = true
        val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
        rvMessages.layoutManager = layoutManager
        chatAdapter = MessageAdapter(this, chat.messageList, qbChat, query, { selectedItem ->
            onMessageLongPressed(selectedItem)
        }, { selectedItem ->
            if (isSelectedMessagesMode) {
                onMessageSelect(selectedItem)
            } else {
                onMessageClicked(selectedItem)
            }
        }, { selectedItem ->
            selectedItem.isSelected = true
            // The item is marked selected before the picker opens. This uses the same request code
            // 175 as the resend button.
            val intent = Intent(this, SelectUserOrChatActivity::class.java)
            startActivityForResult(intent, 175)
        }, { selectedMessage ->
            showSelectAccessSettingsDialog(selectedMessage)
        })
        rvMessages.adapter = chatAdapter
        // Returning false leaves touch handling to the RecyclerView itself.
        rvMessages.setOnTouchListener { _, _ -> false }
        (rvMessages.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The setting stores a drawable resource id, with the default pattern as fallback.
        val wallpaper = Prefs.getInt("KEY_CHAT_SETTINGS_WALLPAPER", R.drawable.chat_bg_pattern)
        findViewById<LinearLayout>(R.id.root).setBackgroundResource(wallpaper)

        //RecyclerView scroll listener: loading more items
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // Loads older messages only when not at the bottom and the first visible position
                // has reached the threshold, which is 0, so effectively the top. For example, with
                // 50 items, first visible 0 and last visible 12, it loads if chat.canLoad. With an
                // empty list both positions are -1, so -1 < -1 fails and nothing loads.
                if (!chat.isLoading && lastVisibleItem < visibleItemCount - 1) {
                    if (firstVisibleItem - loadMoreItemsThreshold <= 0 && chat.canLoad) {
                        chat.loadMore()
                    }
                }

                // This is the number of items from the last visible one to the end. For example,
                // 50 items with last visible 40 gives 10, so the scroll-to-bottom button shows. At
                // the bottom, 50 - 49 = 1, so it hides.
                val num = visibleItemCount - lastVisibleItem
                if (num > 5) {
                    findViewById<ImageButton>(R.id.chatScrollToBottomButton).makeVisible()
                } else {
                    findViewById<ImageButton>(R.id.chatScrollToBottomButton).makeGone()
                }
            }
        })


        initSelectToolbar()

        findViewById<AnswerInfoView>(R.id.answerInfo).setListener(object : AnswerInfoView.AnswerInfoViewListener {
            override fun onClose() {
                // Closing the answer bar hides the selection toolbar only in answer mode.
                if (isAnswerMessageMode) {
                    hideSelectedToolbar()
                }
            }
        })

        val voiceRecorderPanel = findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel)
        val textMessagePanel = findViewById<LinearLayout>(R.id.textMessagePanel)
        voiceRecorderPanel.setEventListener(object : VoiceRecorderView.SendPanelViewListener {
            override fun onSendButtonClicked() {
                // The recorder is torn down and the text panel restored before the recorded file
                // is sent.
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()
                sendSound(voiceRecorderPanel.file)
            }

            override fun onCancelButtonClicked() {
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()

                // Cancel and remove both discard the recording file if it was created.
                if (voiceRecorderPanel.file.exists()) {
                    voiceRecorderPanel.file.delete()
                }
            }

            override fun onRemoveButtonClicked() {
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()

                if (voiceRecorderPanel.file.exists()) {
                    voiceRecorderPanel.file.delete()
                }
            }

        })

        rvMessages.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The microphone toggling only applies while the system keyboard is in use.
                if (!isAndroidKeyboard) {
                    return
                }
                // For example, a 1200 px visible frame in a 2000 px root view is 60%, so the
                // microphone is hidden.
                val r = Rect()
                rvMessages.getWindowVisibleDisplayFrame(r)
                val visibleHeight = (r.bottom - r.top).toFloat()
                val screenHeight = rvMessages.rootView.height

                // The microphone is hidden while the visible frame is below 80% of the root view height.
                if (visibleHeight / screenHeight * 100 < 80) {
                    hideMicrophone()
                } else {
                    showMicrophone()
                }
            }
        })

        findViewById<ImageButton>(R.id.chatScrollToBottomButton).setOnClickListener {
            // data points at chat.messageList from the end of initViews, so this scrolls to its
            // last item.
            rvMessages.scrollToPosition(data.size - 1)
        }

        // The sticker button and postcard picker appear only when ReligionUtils.isReligionOn() is
        // true.
        if (ReligionUtils.isReligionOn()) {
            findViewById<ImageButton>(R.id.chat_keyboard_sticker_btn).makeVisible()
            findViewById<LinearLayout>(R.id.postcardPick).makeVisible()
        } else {
            findViewById<ImageButton>(R.id.chat_keyboard_sticker_btn).makeGone()
            findViewById<LinearLayout>(R.id.postcardPick).makeGone()
        }


        // This shares the same list the adapter was built with.
        data = chat.messageList
    }


    override fun onStop() {
        super.onStop()
        // A recorder panel left open is closed when the activity stops. The chat is then no longer
        // marked as currently open.
        if (findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel).visibility == View.VISIBLE) {
            hideVoiceRecorderPanel()
        }
        ChatState.currentOpenedChatId = null
    }

    private fun initSelectToolbar() {
        findViewById<ImageView>(R.id.activity_chat_image_answer).setOnClickListener {
            // Answer mode is entered only once until it is left.
            if (!isAnswerMessageMode) {
                setEditTextToAnswerMode()
            }
        }

        findViewById<ImageView>(R.id.activity_chat_image_copy).setOnClickListener { copyToClipBoard() }

        findViewById<ImageView>(R.id.activity_chat_image_remove).setOnClickListener {
            // Deletion is offered only while connected. Otherwise the tap does nothing.
            if (NetworkConnectivityManager.isConnected()) {
                showDeleteDialog()
            }
        }

        findViewById<ImageView>(R.id.activity_chat_image_resend).setOnClickListener {
            if (NetworkConnectivityManager.isConnected()) {
                val intent = Intent(this@ChatActivity, SelectUserOrChatActivity::class.java)
                startActivityForResult(intent, 175)
            }
        }

        findViewById<ImageView>(R.id.activity_chat_image_toolbar_select_back).setOnClickListener { hideSelectedToolbar() }

        findViewById<ImageView>(R.id.activity_chat_image_share).setOnClickListener { shareAttachment() }
    }

}
