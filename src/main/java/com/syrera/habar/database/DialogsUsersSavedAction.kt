package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback
import rx.functions.Action1

/**
 * Once users are saved, reports the dialogs captured at construction. The saved models are ignored
 * and the bundle is null.
 */
internal class DialogsUsersSavedAction(private val callback: QBEntityCallback<ArrayList<QBChatDialog>>,
                                       private val dialogs: ArrayList<QBChatDialog>) : Action1<Iterable<UserModel>> {
    override fun call(objects: Iterable<UserModel>) {
        callback.onSuccess(dialogs, null)
    }
}
