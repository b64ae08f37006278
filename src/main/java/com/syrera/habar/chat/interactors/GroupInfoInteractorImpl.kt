/*
 * Clears one chat by reading its messages with getAllMessagesPartially(chatId, 100) and passing
 * each emitted list to deleteMessages, signalling only completion or error.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.repositories.MessageRepository
import rx.Completable

class GroupInfoInteractorImpl(messageRep: MessageRepository) : GroupInfoInteractor {
    private var messageRepository: MessageRepository

    init {
        this.messageRepository = messageRep;
    }

    override fun clearChat(chatId: String): Completable {
        return messageRepository.getAllMessagesPartially(chatId, 100)
                .flatMap { messageRepository.deleteMessages(it).toObservable() }
                .toCompletable()
    }
}
