package com.syrera.habar.database

import rx.functions.Func1

internal object SaveMessagesMapper : Func1<Iterable<MessageModel>, ArrayList<MessageModel>?> {
    /**
     * Copies the saved messages into a new list. Empty input gives an empty list, never null.
     */
    override fun call(messages: Iterable<MessageModel>): ArrayList<MessageModel> {
        val messageModels = ArrayList<MessageModel>()
        for (message: MessageModel in messages) {
            messageModels.add(message)
        }
        return messageModels
    }
}
