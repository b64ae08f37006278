/*
 * Stores a newly created dialog locally on the schedulers set by applySchedulers, discarding both
 * result and error.
 */
package com.syrera.habar.database

import com.syrera.habar.extensions.applySchedulers
import com.quickblox.chat.model.QBChatDialog
import rx.functions.Action1

internal object ChatHelperCreateDialogWithUsers2 : Action1<QBChatDialog> {
    override fun call(chatDialog: QBChatDialog) {
        ChatHelper.saveDialog(chatDialog).toSingle().applySchedulers().subscribe({}, {})
    }
}
