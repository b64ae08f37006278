package com.syrera.habar.database

import com.quickblox.core.QBEntityCallback
import rx.functions.Action1

/**
 * After users are saved, hands back the messages given at construction; the saved models go
 * unused.
 */
internal class MessagesUsersSavedAction(private val callback: QBEntityCallback<ArrayList<MessageModel>>,
                                        private val messages: ArrayList<MessageModel>) : Action1<Iterable<UserModel>> {
    override fun call(objects: Iterable<UserModel>) {
        callback.onSuccess(messages, null)
    }
}
