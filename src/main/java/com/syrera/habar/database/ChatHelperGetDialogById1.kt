/*
 * Caches a fetched dialog by its id in the shared dialog map, then forwards the result to the
 * supplied callback.
 */
package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback

class ChatHelperGetDialogById1(private val callback: QBEntityCallback<QBChatDialog>, qbEntityCallback: QBEntityCallback<QBChatDialog>) : QbEntityCallbackWrapper<QBChatDialog>(qbEntityCallback) {

    override fun onSuccess(chatDialog: QBChatDialog?, bundle: Bundle?) {
        chatDialog?.let {
            ChatHelper.qbChatDialogs.put(it.dialogId, it)
        }
        // Null results also reach this callback, and it is the given callback that is called, not
        // the wrapped one.
        callback.onSuccess(chatDialog, bundle)
    }
}
