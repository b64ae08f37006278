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
import com.pixplicity.easyprefs.library.Prefs
import com.syrera.habar.stub.server.BackendServer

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
        remember(user)
        return chat
    }

    /** Remembers [user] as the device's user, with its session on the app's backend, as registering leaves them. */
    fun remember(user: QBUser) {
        SharedPrefsHelper.getInstance().saveQbUser(user)
        BackendServer.signIn(user.phone, user.id).forEach { (key, value) -> Prefs.putString(key, value) }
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

    /** Alice and Bob, each signed up, with the private chat that Bob started; Bob's chat is logged in. */
    class Two(val alice: QBUser, val bob: QBUser, val dialog: QBChatDialog, val bobChat: QBChatService)

    fun two(): Two {
        val alice = signUp("alice", "Alice")
        val bob = signUp("bob", "Bob")
        val dialog = dialog(bob, alice)
        return Two(alice, bob, dialog, logIn(bob))
    }

    /** The other side sends [text] to [dialog] through its own chat service (at [sentAt] seconds, or now). */
    fun say(chat: QBChatService, dialog: QBChatDialog, text: String, sentAt: Long = 0): QBChatMessage {
        val message = QBChatMessage().apply {
            body = text
            dateSent = sentAt
            setProperty("save_to_history", "1")
            isMarkable = true
        }
        QBServer.copy(dialog).apply { initForChat(chat) }.sendMessage(message)
        return message
    }
}
