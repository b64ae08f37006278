/*
 * Performs the same upsert as UpsertMessagePrependRunnable, except that a new message with no
 * older message in the list is dropped instead of placed at the head. That includes any new
 * message when the list is empty.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageModel

internal class UpsertMessageSkipRunnable(private val message: MessageModel, private val thread: ChatInteractor.LoadMessagesThread) : Runnable {

    override fun run() {
        val messages = thread.interactor.messageList
        val index = messages.indexOfFirst {
            it.message.id == message.id
        }

        if (index == -1) {
            // The comparison is strict, so with dates [10, 20] a new date of 10 or 5 finds no
            // older message and is skipped, while a date of 15 is inserted at index 1.
            val nIndex = messages.indexOfLast { it.message.date < message.date }
            if (nIndex != -1) {
                val n = nIndex + 1
                val isLast = n >= thread.interactor.messageList.size
                thread.interactor.messageList.add(n, thread.interactor.createViewModel(message))
                thread.interactor.changeEvents.onNext(ChangeData(ChangeType.INSERT, n, haveToScroll = isLast))
            }
        } else {
            val messageViewModel = messages[index]
            // Only the current user's own messages get their read and delivered ids refreshed, and
            // other matches emit nothing.
            if (messageViewModel.message.senderId == thread.interactor.userId) {
                messageViewModel.message.readIds = message.readIds
                messageViewModel.message.deliveredIds = message.deliveredIds
                thread.interactor.changeEvents.onNext(ChangeData(ChangeType.UPDATE, index))
            }

        }
    }
}
