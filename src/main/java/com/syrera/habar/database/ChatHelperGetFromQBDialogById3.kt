/*
 * Logs the current thread name and maps a dialog to the observable returned by saving it locally
 * as a chat model.
 */
package com.syrera.habar.database

import android.util.Log
import com.quickblox.chat.model.QBChatDialog
import rx.Observable
import rx.functions.Func1

internal object ChatHelperGetFromQBDialogById3 : Func1<QBChatDialog, Observable<ChatModel>> {

    override fun call(qbChatDialog: QBChatDialog): Observable<ChatModel> {
        Log.d(ChatHelper.TAG, "!!" + Thread.currentThread().name)
        return ChatHelper.saveDialog(qbChatDialog)
    }
}
