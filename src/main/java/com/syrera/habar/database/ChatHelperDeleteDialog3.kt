/*
 * Removes the chat and then all of its messages from local storage when run.
 */
package com.syrera.habar.database

import rx.functions.Action0

internal class ChatHelperDeleteDialog3(private val chatId: String) : Action0 {

    override fun call() {
        ChatHelper.removeChatById(chatId)
        MessageHelper.deleteAllMessagesForDialog(chatId)
    }
}
