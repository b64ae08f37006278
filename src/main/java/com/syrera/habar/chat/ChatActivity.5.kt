package com.syrera.habar.chat

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import butterknife.OnClick
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.chat.group.info.GroupInfoActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.events.ChatUpdated
import com.syrera.habar.events.LoadImageAttachment
import com.syrera.habar.events.LoadVideoAttachment
import com.syrera.habar.events.MessageEvent
import com.syrera.habar.events.MessageStatusChanged
import com.syrera.habar.events.OnCallIntent
import com.syrera.habar.events.OnNeedCallIntent
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.location.LocationActivity
import com.syrera.habar.namaz.postcards.PostcardListActivity
import com.syrera.habar.profile.UserProfileActivity
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.FileUtils
import com.syrera.habar.utils.ImageUtils
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.utils.notifications.ChatNotificationUtils
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.view.popup.OnStickerClickListener
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.CollectionsUtil
import com.quickblox.users.model.QBUser
import github.ankushsachdeva.emojicon.EmojiconsPopup
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File
import java.util.ArrayList
import java.util.UUID

class ChatActivity : SessionChatBaseActivity(), ChatAdditionalFragment.OnAdditionalPanelClickListener,
    OnImagePickedListener, OnStickerClickListener {

  var chatAdapter: MessageAdapter? = null
  private var emojiPopup: EmojiconsPopup? = null
  private val callsManager = CallsManager.getInstance()
  private var snackbar: Snackbar? = null
  private var returnToCallView: ReturnToCallView? = null
  private var isAnswerMessageMode = false
  private var isSelectedMessagesMode = false
  private var isMicrophoneAvailable = false

  override fun onImagePicked(requestCode: Int, file: File?) {
    if (file != null) {
      val pathFile = file.path
      val mimeType = ImageUtils.getMimeType(pathFile)
      // Any MIME type without "image" in it is sent as video.
      if (mimeType.contains("image")) {
        sendImage(listOf(file))
      } else {
        // Videos are moved into the app's media folder before sending
        val dir = File(Environment.getExternalStorageDirectory(), FileUtils.getMediaDirByType("VIDEO"))
        if (!dir.exists()) {
          dir.mkdirs()
        }
        val newFile = File(dir, file.getName())
        newFile.createNewFile()
        FileUtils.copy(file, newFile)
        // The picked file is deleted only after the copy into the media folder returns.
        file.delete()
        sendVideo(newFile)
      }
    }
  }

  override fun onImagePickError(requestCode: Int, e: Exception?) {
    showErrorSnackbar(0, e, null)
  }

  override fun onClick() {
    closePanel()
  }

  @OnClick(R.id.ivBack)
  fun onBackClick() {
    exit()
  }

  private fun exit() {
    // Opened from search, it just returns to the caller. Otherwise CLEAR_TOP with SINGLE_TOP
    // reuses the existing HomeActivity and drops the activities above it.
    if (chatForSearch) {
      finish()
    } else {
      startActivity(Intent(this, HomeActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
  }

  @OnClick(R.id.ivMore)
  fun attachPhoto() {
    // The panel can start INVISIBLE, so it is shown once before the first toggle.
    if (expandableLayout.visibility == View.INVISIBLE) {
      expandableLayout.makeVisible()
    }
    toggleAttachmentPanel()
    hideKeyboard()
  }

  @OnClick(R.id.imagePickButton)
  fun imagePick() {
    EasyImage.openCamera(this, 0)
  }

  @OnClick(R.id.videoPickButton)
  fun videoPick() {
    ImageUtils.startVideoCameraForResult(this)
  }

  @OnClick(R.id.galleryPickButton)
  fun galleryPick() = onAttachmentsClick()

  @OnClick(R.id.locationPickButton)
  fun locationPick() {
    if (!NetworkConnectivityManager.isConnected()) {
      root.showSnackbarError(R.string.NetNotReachableError)
    } else {
      startActivityForResult<LocationActivity>(1256)
    }
  }

  @OnClick(R.id.postcardPickButton)
  fun postcardPick() {
    if (!NetworkConnectivityManager.isConnected()) {
      root.showSnackbarError(R.string.NetNotReachableError)
    } else {
      val postcardIntent = intentFor<PostcardListActivity>()
      postcardIntent.putExtra("KEY_CURRENT_DIALOG_ID", getDialogId())
      startActivityForResult(postcardIntent, 753)
    }
  }

  @OnClick(R.id.filePickButton)
  fun fileClick() {
    val intent = Intent()
    intent.action = Intent.ACTION_OPEN_DOCUMENT
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    // Any MIME type is allowed. CATEGORY_OPENABLE limits choices to documents that can be opened
    // as a stream.
    intent.type = "*/*"
    startActivityForResult(intent, 181)
  }

  @OnClick(R.id.expandableLayout)
  fun expandableLayoutClick() {
    toggleAttachmentPanel()
  }

  @OnClick(R.id.ivSmiles)
  fun ivSmilesClick() = if (emojiPopup?.isShowing == false) showEmojiPopup() else hideEmojiPopup()

  private fun showEmojiPopup() {
    changeEmojiKeyboardIcon(ivSmiles, R.drawable.ic_keyboard_white_24dp)
    // With the soft keyboard closed, etMessage takes focus so showKeyboard can open it, and the
    // popup is queued until then.
    if (emojiPopup?.isKeyboardOpen == false) {
      etMessage.isFocusableInTouchMode = true
      etMessage.requestFocus()
      emojiPopup?.showAtBottomPending()
      showKeyboard()
    } else {
      emojiPopup?.showAtBottom()
    }
  }

  private fun hideEmojiPopup() {
    if (emojiPopup?.isShowing == true) emojiPopup?.dismiss()
  }

  @OnClick(R.id.rippleView)
  fun closePanel() {
    chatAdditionalPanel.visibility = View.GONE
  }

  @OnClick(R.id.tvChatName, R.id.ivChatPhoto, R.id.tvChatStatus)
  fun openUserProfile() {
    if (chatModel.type == QBDialogType.PRIVATE.code) {
      startActivity(
          UserProfileActivity.getIntent(this, QbDialogUtils.getOccupantsWithoutMe(chatModel)[0],
              chatModel.chatId))
    } else {
      startActivity<GroupInfoActivity>("KEY_CHAT" to chatModel)
    }
  }

  @OnClick(R.id.ivSend)
  fun onSendChatClick() {
    // In microphone mode the send button starts a voice recording instead of sending text.
    if (isMicrophoneAvailable) {
      hideAttachmentPanel()
      val audioDir = File(Environment.getExternalStorageDirectory(), "HabarMessenger/media/audio")
      if (!audioDir.exists()) {
        audioDir.mkdirs()
      }
      // A random UUID name keeps each recording from overwriting earlier ones.
      voiceRecorderPanel.setFile(File(audioDir, UUID.randomUUID().toString() + ".aac"))
      voiceRecorderPanel.makeVisible()
      textMessagePanel.makeGone()
      voiceRecorderPanel.startRecording()
    } else {
      // Trimming every char <= ' ' removes spaces and control characters, so whitespace-only input
      // sends nothing. The panel is still hidden below.
      val messageText = etMessage.text.toString().trim({ it <= ' ' })
      if (!TextUtils.isEmpty(messageText)) {
        if (isAnswerMessageMode) {
          sendAnswerMessage(messageText)
          // Reply mode ends after one answer is sent.
          setEditTextToNormalMode()
        } else {
          sendChatMessage(messageText)
        }
        etMessage.setText("")
        if (isSelectedMessagesMode) {
          hideSelectedToolbar()
        }
      }
      hideAttachmentPanel()
    }
  }

  @OnClick(R.id.ivSticker)
  fun onStickersClick() {
    if (stickerPopupWindow.isShowing) {
      hideStickersPopupWindow()
    } else {
      showStickersPopupWindow()
    }
  }

  @Subscribe
  fun onGroupUpdated(event: ChatUpdated) {
    // Updates for other chats are ignored.
    if (event.chatModel.chatId == chatModel.chatId) {
      chatModel = event.chatModel
      fillInfo()
    }
  }

  @Subscribe
  fun onNeedIntent(intent: OnCallIntent) = startActivity(intent.intent)

  @Subscribe
  fun onImageLoadProgress(event: LoadImageAttachment) {
    // Plain @Subscribe runs on the posting thread, not necessarily the main thread.
    chatAdapter?.updateImageAttachment(event)
  }

  @Subscribe
  fun onVideoLoadProgress(event: LoadVideoAttachment) {
    chatAdapter?.updateVideoAttachment(event)
  }

  /**
   * MAIN is needed here because the handlers touch views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onCallEvent(event: CallsEvent) {
    when (event.type) {
      CallsEvent.CallType.RETURN_TO_CALL -> {
        startBackgroundService()
      }
      CallsEvent.CallType.CALL_ACCEPTED -> {
        returnToCallView?.startTimer(callsManager.callStartedAt)
      }
      CallsEvent.CallType.START_VIDEO_CALL -> onVideoClick()
      CallsEvent.CallType.START_AUDIO_CALL -> onAudioClick()
      CallsEvent.CallType.END_CALL -> {
        returnToCallView?.hide()
      }
      else -> {
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageStatusChanged(event: MessageStatusChanged) {
    if (chatModel.chatId == event.messageModel.chatId) {
      chat.updateMessageStatus(event.messageModel)
    }
  }

  @Subscribe
  fun onMessageEvent(event: MessageEvent) {
    // Messages for another chat raise a notification instead of being shown here
    if (event.chatId != chatModel.chatId && !CollectionsUtil.isEmpty(event.messages)) {
      // When nothing is unread this returns early, so no notification is shown and
      // readDialogMessages below is skipped too.
      if (ChatHelper.getUnreadMessageCount() == 0) return
      ChatNotificationUtils.showNotification(event.messages.get(0))
    }
    // Runs for every MessageEvent, including ones for other chats, and marks this chat's messages
    // read.
    ChatHelper.readDialogMessages(chatModel.chatId)
  }

  fun requestLoadChatHistory() {
    chat.clearChat()
    // Resets the paging counters so loadMore starts again from the newest history.
    chat.downloadedFromRemote = 0
    chat.needToUseDate = false
    chat.loadMore()
  }

  fun requestJoinGroupChat() {
    ChatHelper.join(qbChat, object : QBEntityCallback<Void> {
      override fun onSuccess(result: Void?, bundle: Bundle?) {
        if (snackbar != null) {
          snackbar?.dismiss()
        }
        requestLoadDialogUsers()
      }

      override fun onError(e: QBResponseException?) {
        // Keeps the snackbar so a later successful join can dismiss it.
        snackbar = showErrorSnackbar(R.string.ConnectionError, e, null)
      }
    })
  }

  fun requestUpdateDialog(selectedUsers: ArrayList<QBUser>) {
    ChatHelper.updateDialogUsers(qbChat, selectedUsers, RequestUpdateDialogCallback(this, selectedUsers))
  }

  fun requestLoadDialogUsers() {
    ChatHelper.getUsersFromDialog(qbChat, RequestLoadDialogUsersCallback(this))
  }

  private fun changeEmojiKeyboardIcon(iconToBeChanged: ImageView, drawableResourceId: Int) {
    iconToBeChanged.setImageResource(drawableResourceId)
  }

  private fun onAudioClick() {
    // Refuses to start while isOtherCallStarted reports another call; true marks this as an audio
    // request.
    if (callsManager.isOtherCallStarted(true, chatModel.chatId)) {
      Toaster.longToast(R.string.CallsFinishToStartNew)
      return
    }
    // If something else subscribes to OnNeedCallIntent, the call is handed off there and no call
    // is started here.
    if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
      EventBus.getDefault().post(OnNeedCallIntent())
    } else {
      callsManager.isAudioCall = true
      startBackgroundService()
    }
  }

  private fun onVideoClick() {
    if (callsManager.isOtherCallStarted(false, chatModel.chatId)) {
      Toaster.longToast(R.string.CallsFinishToStartNew)
      return
    }
    // Same hand-off as onAudioClick, but with false for the video check and isAudioCall set to
    // false.
    if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
      EventBus.getDefault().post(OnNeedCallIntent())
    } else {
      callsManager.isAudioCall = false
      startBackgroundService()
    }
  }

  private fun startBackgroundService() {
    // Calls every occupant of the chat except the current user
    val myId = SharedPrefsHelper.getInstance().getQbUser()!!.id
    // The video flag is the negation of isAudioCall. The `!!` throws if no user is stored. The
    // dialog id comes from the launching intent's "KEY_DIALOG_ID" extra.
    startService(BackgroundService.getCallIntent(this, !callsManager.isAudioCall,
        chatModel.occupants.filter { it != myId },
        intent.getStringExtra("KEY_DIALOG_ID")))
  }

  private fun setKeyboardState(isSystem: Boolean) {
    emojiPopup?.dismiss()
    emojiPopup?.setAndroidKeyboard(isSystem)
    if (isSystem) {
      // -1 marks the system keyboard. Otherwise the enum ordinal is stored, so reordering that
      // enum changes what saved values mean.
      SharedPrefsHelper.getInstance().saveKeyBoard(-1)
    } else {
      SharedPrefsHelper.getInstance().saveKeyBoard(keyboardView.getCurrentKeyboard().ordinal)
    }
    // The smiles button is shown only for the custom keyboard.
    ivSmiles.makeVisibleOrGone(!isSystem)
    showKeyboard()
  }
}
