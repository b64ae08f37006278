/*
 * Logs the current thread name and stores the given dialog in the shared dialog map under its id.
 */
package com.syrera.habar.database

import android.util.Log
import com.quickblox.chat.model.QBChatDialog
import rx.functions.Action1

internal object ChatHelperGetFromQBDialogById2 : Action1<QBChatDialog> {

    override fun call(chatDialog: QBChatDialog) {
        Log.d(ChatHelper.TAG, "!" + Thread.currentThread().name)
        ChatHelper.qbChatDialogs.put(chatDialog.dialogId, chatDialog)
    }
}
