/*
 * Copies stored messages into chosen dialogs and to chosen users as a background job. onRunJob
 * reads message, dialog and user ids from the job extras, loads the messages and calls send once
 * per target. send gets a QuickBlox dialog through getDialog, saves each message again as a new
 * pending message, posts a MessageEvent on the main thread and sends the message through the
 * repository. When exactly one target is given, the chat screen opens afterwards.
 */
package com.syrera.habar.services.chatjob

import android.os.Handler
import android.os.Looper
import com.evernote.android.job.Job
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.AttachmentModelEntity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.JoinDialogCallable
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.MessageEvent
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.utils.MongoDBObjectId
import org.greenrobot.eventbus.EventBus
import java.util.Date
import java.util.UUID

class ResendMessageListJob : Job() {

    private val messageRepository = MessageRepositoryImpl()

    override fun onRunJob(params: Job.Params): Job.Result {
        val bundle = params.extras

        val messageIdList = bundle.getStringArray(ARG_MESSAGE_IDS)
        val dialogIdList = bundle.getStringArray(ARG_DIALOG_IDS)
        val userIdList = bundle.getIntArray(ARG_USER_IDS)

        try{
            // Ids with no stored message are dropped, so the job can send fewer messages than it
            // was given ids.
            val messageList = messageIdList.mapNotNull {  MessageHelper.getMessageModelById(it)}
            // openDialog is true only for exactly one dialog id and no user ids. For example,
            // dialogs ["a"] with users [] gives true, and dialogs ["a","b"] gives false.
            sendMessagesByDialogIds(dialogIdList, messageList, userIdList.isEmpty() && dialogIdList.size == 1)
            sendMessagesByUserIds(userIdList, messageList, dialogIdList.isEmpty() && userIdList.size == 1)
            return Result.SUCCESS
        }
        catch (e:Exception){
            // Messages already sent to earlier targets stay sent. The job returns SUCCESS whether
            // or not this catch runs.
            e.printStackTrace()
        }

        return Result.SUCCESS
    }



    /**
     * Each dialog gets the full message list, in list order. A null array sends nothing.
     */
    private fun sendMessagesByDialogIds(messageDialogIds: Array<String>?, messageList: List<MessageModelEntity> , openDialog: Boolean) {
        if (messageDialogIds != null) {
            for (messageDialogId in messageDialogIds) {
                send(dialogId = messageDialogId,messages = messageList, needOpen = openDialog)
            }
        }
    }



    /**
     * The user version of the dialog loop: each user id gets the full list.
     */
    private fun sendMessagesByUserIds(messageUserIds: IntArray?, list: List<MessageModelEntity>, openDialog: Boolean) {
        if (messageUserIds != null) {
            for (messageUserId in messageUserIds) {
                send(userId = messageUserId, messages = list, needOpen = openDialog)
            }
        }
    }

    /**
     * Callers pass either userId or dialogId. If getDialog can't find a dialog it throws, and
     * onRunJob's catch handles it.
     */
    private fun send(userId: Int? = null, dialogId: String? = null,messages: List<MessageModelEntity>, needOpen: Boolean){
        val chatDialog = getDialog(userId, dialogId)
        // A private chat is joined first: sendMessageByJoin would hold the first copy until its
        // own join is done, and the next copies would go before it.
        if (chatDialog.isPrivate && !chatDialog.isJoined) JoinDialogCallable(chatDialog).join()
        messages.forEach { message->
            val newMessage = MessageModelEntity().apply {
                // A new ObjectId gives the copy its own identity apart from the source message.
                this.id = createMessageId()
                this.type = message.type
                this.status = MessageStatus.PENDING.code
                // The copy is sent as the user stored in SharedPrefsHelper. With none stored this
                // throws, which ends the remaining sends.
                this.senderId = SharedPrefsHelper.getInstance().qbUser!!.id
                this.chatId = chatDialog.dialogId
                this.date = Date()
                this.systemInfo = message.systemInfo
                this.text = message.text
            }
            // Only the first attachment is copied, under a new UUID. userId is 0 when the target
            // was a dialog id.
            message.attachmentModels.firstOrNull()?.let {
                newMessage.attachmentModels.add(AttachmentModelEntity().apply {
                    this.id = UUID.randomUUID().toString()
                    this.status = it.status
                    this.localPreviewPath = it.localPreviewPath
                    this.localPath = it.localPath
                    this.url = it.url
                    this.name = it.name
                    this.type = it.type
                    this.preview = it.preview
                    this.userId = userId ?: 0
                })
            }
            // The copy is saved before sendMessage, which receives only its id.
            messageRepository.saveMessageSync(newMessage)
            // The event is posted from the main looper so that listeners see the pending copy
            // there.
            Handler(Looper.getMainLooper()).post {
                EventBus.getDefault().post(MessageEvent(ChatHelper.toChatModel(chatDialog), listOf(newMessage)))
            }
            // Each send result goes to ChatContentInfo. Errors from the send are ignored.
            messageRepository.sendMessage(newMessage.id).subscribe({ message ->
                ChatContentInfo.notifyListener(message)
            }, {})
        }
        // The screen opens only if a local chat model exists for the dialog.
        if (needOpen){
            ChatHelper.getChatById(chatDialog.dialogId)?.let {
                ChatActivity.start(context, chatDialog.dialogId, it)
            }
        }
    }

    private fun createMessageId(): String {
        return MongoDBObjectId.get().toString()
    }

    /**
     * A dialogId takes precedence over userId. Dialogs come from the ChatHelper cache, or else
     * from a blocking REST fetch that is then cached. For a user without a private dialog, a new
     * dialog is created, saved and announced by a system message.
     */
    private fun getDialog(userId: Int? = null, dialogId: String? = null): QBChatDialog {
        dialogId?.let {
            val dialog = ChatHelper.qbChatDialogs[it]
                    ?: QBRestChatService.getChatDialogById(it).perform<QBChatDialog>()
            ChatHelper.qbChatDialogs[it] = dialog
            return dialog
        }

        userId?.toInt()?.let {
            UserHelper.getUserById(it)?.let {user->
                if (ChatHelper.hasPrivateDialogWithUser(user.id)) {
                    ChatHelper.getPrivateDialogWithUser(user.id)?.let { chat ->
                        val dialog = ChatHelper.qbChatDialogs[chat.chatId]
                                ?: QBRestChatService.getChatDialogById(chat.chatId).perform<QBChatDialog>()
                        ChatHelper.qbChatDialogs[chat.chatId] = dialog
                        return dialog
                    }
                } else {
                    val dialog = QBRestChatService.createChatDialog(QbDialogUtils.createDialog(listOf(user))).perform<QBChatDialog>()

                    // The save runs on its own schedule and only prints errors. The dialog is
                    // returned without waiting for it.
                    ChatHelper.saveDialog(dialog)
                        .toSingle()
                            .applySchedulers()
                            .subscribe({}, { it.printStackTrace() })

                    DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(
                        QBChatService.getInstance().systemMessagesManager,
                        dialog)
                    return dialog
                }
            }
        }

        // Reached when neither id is given, when the user is not found, or when the private chat
        // lookup returns null.
        throw IllegalArgumentException("Cannot get dialog by dialogId = $dialogId or by userId = $userId ")
    }

    /**
     * Extra keys: ARG_USER_IDS holds an int array, and the other two hold string arrays.
     */
    companion object{
        val TAG = "ResendMessageJob"
        val ARG_MESSAGE_IDS = "ARG_MESSAGE_IDS"
        val ARG_USER_IDS = "ARG_USER_IDS"
        val ARG_DIALOG_IDS = "ARG_DIALOG_IDS"
    }




}
