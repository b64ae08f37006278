package com.syrera.habar.chat

import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.QBServer
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.utils.SharedPrefsHelper
import android.os.Bundle

/** The chat tests' people: accounts on the QuickBlox stand-in, each with its own logged-in chat service. */
object ChatPeople {

    fun signUp(login: String, name: String): QBUser =
            QBUsers.signUpSignInTask(QBUser(login, "secret-$login").apply { fullName = name; phone = "+1555$login" }).perform()
                    .apply { password = "secret-$login" }

    /** Signs [user] in as the session user and logs its chat in; returns that user's chat service. */
    fun logIn(user: QBUser): QBChatService {
        QBUsers.signIn(QBUser(user.login, user.password)).perform()
        val chat = QBChatService.getInstance()
        chat.login(QBUser(user.login, user.password), object : QBEntityCallback<QBUser> {
            override fun onSuccess(result: QBUser, bundle: Bundle?) {}
            override fun onError(e: QBResponseException) = throw e
        })
        return chat
    }

    /** The device's own user: signed in and remembered the way the app remembers it after registering. */
    fun me(user: QBUser): QBChatService {
        val chat = logIn(user)
        SharedPrefsHelper.getInstance().saveQbUser(user)
        return chat
    }

    /** [owner] creates a dialog with [others], as the session user. */
    fun dialog(owner: QBUser, vararg others: QBUser, name: String? = null): QBChatDialog {
        logIn(owner)
        return QBRestChatService.createChatDialog(QBChatDialog().apply {
            type = if (name == null) QBDialogType.PRIVATE else QBDialogType.GROUP
            this.name = name
            setOccupantsIds(others.map { it.id })
        }).perform()
    }

    /** The other side sends [text] to [dialog] through its own chat service. */
    fun say(chat: QBChatService, dialog: QBChatDialog, text: String): QBChatMessage {
        val message = QBChatMessage().apply {
            body = text
            setProperty("save_to_history", "1")
            isMarkable = true
        }
        QBServer.copy(dialog).apply { initForChat(chat) }.sendMessage(message)
        return message
    }
}
