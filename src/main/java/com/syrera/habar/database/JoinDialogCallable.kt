package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog
import java.util.concurrent.Callable
import org.jivesoftware.smackx.muc.DiscussionHistory

internal class JoinDialogCallable(private val chatDialog: QBChatDialog) : Callable<Unit> {
    override fun call() {
        join()
    }

    fun join() {
        val history = DiscussionHistory()
        // Zero stanzas asks the room to replay no past messages on join.
        history.setMaxStanzas(0)
        chatDialog.join(history)
    }
}
