/*
 * Ends a message-loading pass. It records the date of the message at the head of messageList,
 * turns on date use when the list has any messages, and clears both loading flags.
 */
package com.syrera.habar.chat.interactors

internal class FinishLoadingRunnable(private val thread: ChatInteractor.LoadMessagesThread) : Runnable {

    override fun run() {
        val message = thread.interactor.messageList.firstOrNull()
        if (message != null) {
            thread.interactor.firstMessageDate = message.message.date
        }

        if (thread.interactor.messageList.size > 0) {
            thread.interactor.needToUseDate = true
        }

        // Both flags are cleared on every run, whether the list is empty or not.
        thread.interactor.isLoading = false
        thread.interactor.loadingThreadIsWorking.set(false)
    }
}
