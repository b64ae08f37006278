/*
 * Adds or refreshes one message in messageList while keeping date order. A new message goes right
 * after the last message older than it, or at the head if none is older. An existing message sent
 * by the current user gets its read and delivered id lists copied over and emits an UPDATE change.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageModel

class UpsertMessagePrependRunnable(val message: MessageModel, private val thread: ChatInteractor.LoadMessagesThread) : Runnable {

    override fun run() {
        val messages = thread.interactor.messageList
        val index = messages.indexOfFirst {
            it.message.id == message.id
        }

        if (index == -1) {
            // Example: with dates [10, 20, 30], a new date 25 gives nIndex 1 and is inserted at 2.
            // A new date 35 gives n = 3, which equals the size before the add, so isLast is true
            // and the view scrolls.
            val nIndex = messages.indexOfLast { it.message.date < message.date }
            if (nIndex != -1) {
                val n = nIndex + 1
                val isLast = n >= thread.interactor.messageList.size
                thread.interactor.messageList.add(n, thread.interactor.createViewModel(message))
                thread.interactor.changeEvents.onNext(ChangeData(ChangeType.INSERT, n, haveToScroll = isLast))
            } else {
                // No loaded message is older, so the message goes to the head without scrolling,
                // as with date 5 in [10, 20, 30] or any message added to an empty list.
                thread.interactor.messageList.add(0, thread.interactor.createViewModel(message))
                thread.interactor.changeEvents.onNext(ChangeData(ChangeType.INSERT, 0, haveToScroll = false))
            }

        } else {
            val messageViewModel = messages[index]
            // Messages from other senders are left unchanged and emit nothing.
            if (messageViewModel.message.senderId == thread.interactor.userId) {
                messageViewModel.message.readIds = message.readIds
                messageViewModel.message.deliveredIds = message.deliveredIds
                thread.interactor.changeEvents.onNext(ChangeData(ChangeType.UPDATE, index))
            }
        }
    }
}
