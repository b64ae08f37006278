/*
 * Ignores the incoming chat model and returns the cached dialog for the fixed id, or null if none
 * is cached.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog
import rx.functions.Func1

internal class ChatHelperGetDialogByIdDialog1(private val dialogId: String) : Func1<ChatModel, QBChatDialog?> {

    override fun call(chatModel: ChatModel): QBChatDialog? {
        return ChatHelper.qbChatDialogs[dialogId]
    }
}
