package com.syrera.habar.chat

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.chat.image.SendImageConfirmActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeInvisible
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.view.popup.OnStickerClickListener
import com.quickblox.chat.model.QBDialogType
import github.ankushsachdeva.emojicon.EmojiconsPopup
import java.io.File
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_chat.*
import pl.aprilapps.easyphotopicker.EasyImage

class ChatActivity : SessionChatBaseActivity(), ChatAdditionalFragment.OnAdditionalPanelClickListener, OnImagePickedListener, OnStickerClickListener {

    var chatAdapter: MessageAdapter? = null
    private var emojiPopup: EmojiconsPopup? = null
    private var data: List<ChatMessageViewModel> = ArrayList()
    private var isMicrophoneAvailable = false

    var isAndroidKeyboard = false

    private fun keyboardSwitchClick() {
        isAndroidKeyboard = !isAndroidKeyboard
        setKeyboardState(isAndroidKeyboard)
    }

    private fun sendDialogId() {
        val intent = Intent()
        // Hands the chat id back to the calling screen under KEY_DIALOG_ID.
        intent.putExtra("KEY_DIALOG_ID", chatModel.chatId)
        setResult(RESULT_OK, intent)
    }

    private fun showKeyboard() {
        etMessage.requestFocus()
        val mInputManager = getSystemService(
                Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        // With the system keyboard the custom panel is removed; otherwise the soft input is hidden
        // and the custom panel takes its place. 1 is SHOW_IMPLICIT.
        if (isAndroidKeyboard) {
            keyboardView.visibility = View.GONE
            mInputManager.showSoftInput(etMessage, 1)
        } else {
            mInputManager.hideSoftInputFromWindow(etMessage.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN)
            keyboardView.makeVisible()
            // While the custom panel is open, the attachment icons are hidden and the send icon
            // replaces the microphone.
            hideAttachmentIcons()
            hideMicrophone()
        }
    }

    private fun onAttachmentsClick() {
        EasyImage.configuration(this).setAllowMultiplePickInGallery(true)
        EasyImage.openGallery(this, 0)
    }

    /**
     * Inserts symbol at the cursor, which must be 0 or more. Example: text "ab", cursor 1, symbol
     * "x" gives "axb" with the cursor at 2.
     */
    private fun onTextChanged(symbol: String) {
        val cursorPosition = etMessage.selectionStart
        val oldText = etMessage.text.toString()
        etMessage.setText(StringBuilder()
                .append(oldText.substring(0, cursorPosition))
                .append(symbol)
                .append(oldText.substring(cursorPosition))
                .toString())

        etMessage.setSelection(cursorPosition + 1)
    }

    private fun sendChatMessage(text: String) {
        try {
            chat.sendTextMessage(text)
        } catch (e: Throwable) {
            Log.w(TAG, e)
            Toaster.shortToast(getString(R.string.CantSendMessageYouNotConnected))
        }
    }

    private fun sendAnswerMessage(text: String) {
        try {
            // If no message is selected, first throws; the catch below then shows the same
            // not-connected toast.
            val messageToDelivered = data.first { it.isSelected }
            chat.sendAnswerMessage(messageToDelivered.message as MessageModel, text)
        } catch (e: Throwable) {
            Log.w(TAG, e)
            Toaster.shortToast(getString(R.string.CantSendMessageYouNotConnected))
        }
    }

    private fun sendImage(files: List<File>) {
        val intent = Intent(this, SendImageConfirmActivity::class.java)
        // The list becomes an array so it can travel as a Serializable extra.
        intent.putExtra("FILES_KEY", files.toTypedArray() as Serializable)
        // 12341 is the request code for this launch's result.
        startActivityForResult(intent.putExtra("RECEIVER_KEY", tvTitle.text), 12341)
    }

    private fun sendVideo(videoFile: File) {
        chat.sendVideoMessage(videoFile)
        hideAttachmentPanel()
    }

    private fun sendSound(soundFile: File) {
        val audioWaveForm = voiceRecorderPanel.audioRecorder.createWaveForm(37)
        val recordedMediaLength = voiceRecorderPanel.audioRecorder.durationInSeconds
        // Files over 100000000 bytes are deleted and never sent.
        if (soundFile.length() > 100000000) {
            Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
            soundFile.delete()
        } else {
            chat.sendSoundMessage(soundFile, recordedMediaLength, audioWaveForm)
        }
    }

    private fun initChat() {
        when (chatModel.type) {
            // Group chats are joined first when online; offline, the stored history loads only
            // once the adapter exists.
            QBDialogType.GROUP.code, QBDialogType.PUBLIC_GROUP.code -> {
                fillInfo()
                if (NetworkConnectivityManager.isConnected()) {
                    requestJoinGroupChat()
                } else if (chatAdapter != null) {
                    requestLoadChatHistory()
                }
            }
            QBDialogType.PRIVATE.code -> {
                fillInfo()
                if (chatAdapter != null) {
                    requestLoadChatHistory()
                }
            }
            else -> {
                Toaster.shortToast(R.string.ChatUnsupportedType)
                finish()
            }
        }
    }

    private fun leaveGroupDialog() {
        ChatHelper.leaveChatDialog(qbChat)
    }

    private fun releaseChat() {
        if (chatModel.type == QBDialogType.PRIVATE.code) {
            leaveGroupDialog()
        }
    }

    private fun fillInfo() {
        val title = QbDialogUtils.getDialogName(chatModel)
        val subTitle = QbDialogUtils.getDialogUsers(chatModel)
        supportActionBar?.let {
            tvTitle.text = title
            // The subtitle is cleared when it equals the title, so the name is not shown twice.
            if (title != subTitle) {
                tvSubTitle.text = subTitle
            }
            else tvSubTitle.text = ""

            rtAvatar.setModel(chatModel)

        }
    }

    private fun hideKeyboard() {
        window?.run {
            if (decorView != null) {
                val mInputManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                mInputManager.hideSoftInputFromWindow(decorView.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
            }
        }
        keyboardView.visibility = View.GONE
        // Moving focus to a placeholder view takes it off the message field.
        dummy_focusable.requestFocus()
        emojiPopup?.dismiss()
        // Restores what showKeyboard hid.
        showAttachmentIcons()
        showMicrophone()
    }

    private fun setupPopupKeyboard() {
        emojiPopup = EmojiconsPopup(root, this, keyboardView)
        emojiPopup!!.setAnimationStyle(R.style.SlideInBottomPopupAnim)
        emojiPopup!!.addListenerOnSizeForKeyboard()
        emojiPopup!!.setOnDismissListener { changeEmojiKeyboardIcon(ivSmiles, R.drawable.ic_chat_smiles) }
        emojiPopup!!.setOnEmojiconClickedListener { emojicon ->
            if (emojicon == null) {
                return@setOnEmojiconClickedListener
            }

            val start = etMessage.selectionStart
            val end = etMessage.selectionEnd
            // A negative start means no cursor, so the emoji goes at the end.
            if (start < 0) {
                etMessage.append(emojicon.emoji)
            } else {
                // A backward selection has start greater than end, so min and max order the range
                // before the selection is replaced with the emoji.
                etMessage.text.replace(Math.min(start, end), Math.max(start, end), emojicon.emoji, 0, emojicon.emoji.length)
            }
        }

        // Emulates a delete key press coming from a soft keyboard
        emojiPopup!!.setOnEmojiconBackspaceClickedListener {
            val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
            etMessage.dispatchKeyEvent(event)
        }

        emojiPopup!!.setKeyboardHideListener { hideEmojiPopup() }

        keyboardView.setOnKeyboardSwitchedListener {
            hideEmojiPopup()
            setKeyboardState(it)
        }
    }

    private fun restoreKeyboard(){
        val lastSelectedKeyboard = SharedPrefsHelper.getInstance().selectedKeyBoard
        // -1 stands for the system keyboard; any other stored value is passed to the custom
        // keyboard as its language.
        isAndroidKeyboard = lastSelectedKeyboard == -1
        if (isAndroidKeyboard) {
            setKeyboardState(isAndroidKeyboard)
        } else {
            setKeyboardState(isAndroidKeyboard)
            keyboardView.setKeyboardByLang(lastSelectedKeyboard)
        }
        // Both keyboards start closed, whichever one was restored.
        hideKeyboard()
    }

    private fun showStickersPopupWindow() {
        // With no keyboard open, the popup is queued and the keyboard opened.
        if (stickerPopupWindow.isKeyboardOpen) {
            stickerPopupWindow.showAtBottom()
        } else {
            etMessage.isFocusableInTouchMode = true
            etMessage.requestFocus()
            stickerPopupWindow.showAtBottomPending()
            showKeyboard()
        }

        chat_keyboard_sticker_btn.setImageResource(R.drawable.ic_keyboard_white_24dp)
    }

    /**
     * Returns whether a popup was actually dismissed.
     */
    fun hideStickersPopupWindow(): Boolean {
        if (stickerPopupWindow.isShowing) {
            stickerPopupWindow.dismiss()
            chat_keyboard_sticker_btn.setImageResource(R.drawable.ic_chat_stickers)

            return true
        } else {
            return false
        }
    }

    private fun blockUI() {
        rtAvatar.isClickable = false
        tvTitle.isClickable = false
        tvSubTitle.isClickable = false
    }

    private fun unBlockUI() {
        rtAvatar.isClickable = true
        tvTitle.isClickable = true
        tvSubTitle.isClickable = true
    }

    private fun hideAttachmentIcons() {
        chat_keyboard_sticker_btn.makeGone()
        // Invisible rather than gone, so the photo button keeps its place in the layout.
        chat_keyboard_text_photo_btn.makeInvisible()
    }

    private fun showAttachmentIcons() {
        // The sticker button reappears only when ReligionUtils.isReligionOn().
        if (ReligionUtils.isReligionOn()) {
            chat_keyboard_sticker_btn.makeVisible()
        }
        chat_keyboard_text_photo_btn.makeVisible()
    }

    private fun showMicrophone() {
        ivSend.setImageResource(R.drawable.microphone_for_chat)
        // Tracks whether the send button currently shows the microphone.
        isMicrophoneAvailable = true
    }

    private fun hideMicrophone() {
        ivSend.setImageResource(R.drawable.ic_send_vector_big_white)
        isMicrophoneAvailable = false
    }


    companion object {
        private val TAG = "#HABAR " + ChatActivity::class.java.simpleName
    }
}
