/*
 * Maps a dialog to an observable of the local delete result, so it can be used inside flatMap.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog
import rx.Observable
import rx.functions.Func1

internal object ChatHelperDeleteDialog2 : Func1<QBChatDialog, Observable<Boolean>> {

    override fun call(chatDialog: QBChatDialog?): Observable<Boolean> {
        // A null dialog throws NullPointerException here.
        return ChatHelper.deleteDialog(chatDialog!!).toObservable()
    }
}
