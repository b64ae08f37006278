/*
 * Tests whether a chat model's occupants include the given user id.
 */
package com.syrera.habar.database

import rx.functions.Func1

internal class ChatHelperGetPrivateDialogWithUserObservable2(private val qbUserId: Int) : Func1<ChatModel, Boolean> {

    override fun call(model: ChatModel): Boolean {
        return model.occupants.contains(qbUserId)
    }
}
