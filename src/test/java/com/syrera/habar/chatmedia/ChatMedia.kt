package com.syrera.habar.chatmedia

import com.evernote.android.job.JobManager
import com.google.gson.Gson
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.model.QBAttachment
import com.quickblox.content.QBContent
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.model.QBUser
import com.syrera.habar.await
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.ChatPeople
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.database.UserHelper
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Taps a control of the chat screen; its click handlers let the next tap through once the main looper has run. */
fun ChatActivity.tap(id: Int) {
    findViewById<android.view.View>(id).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** The media tests' chat: Alice (this device) and Bob in a private dialog, its screen opened as the chat list opens it. */
object ChatMedia {

    lateinit var alice: QBUser
    lateinit var bob: QBUser
    lateinit var dialog: QBChatDialog

    /** [fromBob] runs first, with Bob's chat service, to send Alice what she finds in the chat. */
    fun openChat(fromBob: (QBChatService) -> Unit = {}): ChatActivity {
        JobManager.instance().cancelAll()
        alice = ChatPeople.signUp("alice", "Alice")
        bob = ChatPeople.signUp("bob", "Bob")
        dialog = ChatPeople.dialog(alice, bob)
        fromBob(ChatPeople.logIn(bob))
        ChatPeople.me(alice)
        UserHelper.save(bob).await()
        return ChatSending.openChat(dialog)
    }

    /** Bob uploads [file] and sends it as an attachment of [type] described by [info], as the app puts one on the wire. */
    fun send(bobChat: QBChatService, info: ChatMessageType, file: File, type: String) {
        val uploaded = QBContent.uploadFileTask(file, true, "").perform()
        val json = Gson().toJson(info)
        val message = QBChatMessage().apply {
            body = "%KEY_MESSAGE_SYSTEM_INFO%=$json"
            setProperty("KEY_MESSAGE_SYSTEM_INFO", json)
            setProperty("save_to_history", "1")
            isMarkable = true
            addAttachment(QBAttachment(type).apply { id = uploaded.id.toString(); name = file.name; url = uploaded.publicUrl })
        }
        QBServer.copy(dialog).apply { initForChat(bobChat) }.sendMessage(message)
    }

    fun jobs(tag: String) = JobManager.instance().getAllJobRequestsForTag(tag).size

    /** The dialog's history as the QuickBlox stand-in holds it. */
    fun sent(): List<QBChatMessage> = QBRestChatService.getDialogMessages(dialog, QBRequestGetBuilder()).perform()
}
