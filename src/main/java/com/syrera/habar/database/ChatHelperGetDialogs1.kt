/*
 * Drops public group dialogs from the fetched list and caches the rest by id in the shared map. It
 * then hands them on to load their users, and that step reports to the given callback.
 */
package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback

class ChatHelperGetDialogs1(private val callback: QBEntityCallback<ArrayList<QBChatDialog>>, qbEntityCallback: QBEntityCallback<ArrayList<QBChatDialog>>) : QbEntityCallbackWrapper<ArrayList<QBChatDialog>>(qbEntityCallback) {

    override fun onSuccess(chatDialogs: ArrayList<QBChatDialog>?, args: Bundle?) {
        if (chatDialogs != null) {
            // Removal goes through the iterator, so the list can be changed while it is walked.
            val it = chatDialogs.iterator()
            while (it.hasNext()) {
                val dialog = it.next()
                if (dialog.type == QBDialogType.PUBLIC_GROUP) {
                    it.remove()
                }
            }
            chatDialogs.forEach { ChatHelper.qbChatDialogs.put(it.dialogId, it) }
            ChatHelper.getUsersFromDialogs(chatDialogs, callback)
        }
    }
}
