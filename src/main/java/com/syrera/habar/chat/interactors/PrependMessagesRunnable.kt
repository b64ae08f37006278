/*
 * Inserts a loaded page of message view models at the head of messageList and emits one range
 * change for it. Only the first load scrolls. When that first load has both a target messageId and
 * a messageDate, it navigates to the target's position instead.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.chat.adapter.ChatMessageViewModel

internal class PrependMessagesRunnable(private val thread: ChatInteractor.LoadMessagesThread, private val messageViewModels: List<ChatMessageViewModel>) : Runnable {

    override fun run() {
        thread.interactor.messageList.addAll(0, messageViewModels)
        // Later pages do not scroll. The first load scrolls and clears
        // isFirstLoad.
        if (!thread.interactor.isFirstLoad) {
            thread.interactor.changeEvents.onNext(ChangeData(ChangeType.ADDRANGE, 0, count = messageViewModels.size, haveToScroll = false))
        } else if (thread.interactor.isFirstLoad && thread.interactor.messageId != null && thread.interactor.messageDate != null) {
            // The search runs after the insert, so it counts the new items, and it gives -1 if the
            // target is absent. For example, a page of 20 with the target third gives
            // scrollToPosition 2.
            val id = thread.interactor.messageList.indexOfFirst { it.message.id == thread.interactor.messageId }
            thread.interactor.changeEvents.onNext(ChangeData(ChangeType.ADDRANGE_WITH_NAVIGATE, 0, count = messageViewModels.size, haveToScroll = true, scrollToPosition = id))
            thread.interactor.isFirstLoad = false
        } else {
            thread.interactor.changeEvents.onNext(ChangeData(ChangeType.ADDRANGE, 0, count = messageViewModels.size, haveToScroll = true))
            thread.interactor.isFirstLoad = false
        }
    }


}
