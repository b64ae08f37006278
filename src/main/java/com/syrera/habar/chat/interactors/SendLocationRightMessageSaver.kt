/*
 * Wraps message saving as a plain function value, passing each message straight to the repository
 * and returning its Single result.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import rx.Single

internal class SendLocationRightMessageSaver(private val receiver: MessageRepositoryImpl) : (MessageModel) -> Single<MessageModel> {
    override fun invoke(message: MessageModel) = receiver.saveMessage(message)
}
