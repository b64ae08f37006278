/*
 * Maps a dialog with changed occupants to ChatHelper.saveDialog so the change is stored locally; a
 * null dialog throws an exception rather than saving.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog

import rx.Observable
import rx.functions.Func1

internal object SaveOccupantsDialogFunc : Func1<QBChatDialog?, Observable<ChatModel>> {
    override fun call(dialog: QBChatDialog?): Observable<ChatModel> {
        if (dialog == null) {
            throw Exception("")
        }
        return ChatHelper.saveDialog(dialog)
    }
}
