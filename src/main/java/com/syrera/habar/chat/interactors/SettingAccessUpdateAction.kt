/*
 * When run, finds the message with the given id on the handler's thread and emits an UPDATE change
 * for its position. A null id, or an id not found in messageList, emits nothing.
 */
package com.syrera.habar.chat.interactors

import rx.functions.Action0

internal class SettingAccessUpdateAction(private val interactor: ChatInteractor, private val messageId: String?) : Action0 {
    override fun call() {
        messageId?.let {
            interactor.handler.post {
                // The lookup runs inside the posted block, so the index matches the list at the
                // moment the change is emitted.
                val index = interactor.messageList.indexOfFirst {
                    it.message.id == messageId
                }

                if (index != -1) {
                    interactor.changeEvents.onNext(ChangeData(ChangeType.UPDATE, index))
                }
            }
        }
    }
}
