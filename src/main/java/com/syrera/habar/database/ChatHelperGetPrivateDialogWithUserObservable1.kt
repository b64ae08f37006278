/*
 * Tests whether a chat model's occupant list contains the id of the given user.
 */
package com.syrera.habar.database

import com.quickblox.users.model.QBUser
import rx.functions.Func1

internal class ChatHelperGetPrivateDialogWithUserObservable1(private val qbUser: QBUser) : Func1<ChatModel, Boolean> {

    override fun call(model: ChatModel): Boolean {
        return model.occupants.contains(qbUser.id)
    }
}
