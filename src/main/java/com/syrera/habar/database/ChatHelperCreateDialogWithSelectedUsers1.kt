/*
 * Stores a newly created dialog and the chosen users locally and then posts an update event,
 * before passing the result on to the wrapped callback.
 */
package com.syrera.habar.database

import android.os.Bundle
import android.util.Log
import com.syrera.habar.events.UpdateDialogEvent
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback
import com.quickblox.users.model.QBUser
import org.greenrobot.eventbus.EventBus

class ChatHelperCreateDialogWithSelectedUsers1(private val users: List<QBUser>, private val callback: QBEntityCallback<QBChatDialog>, qbEntityCallback: QBEntityCallback<QBChatDialog>) : QbEntityCallbackWrapper<QBChatDialog>(qbEntityCallback) {

    override fun onSuccess(chatDialog: QBChatDialog?, args: Bundle?) {
        if (chatDialog != null) {
            // The user save starts only after the dialog save emits, and the event is posted only
            // if both succeed; the error handler does nothing.
            ChatHelper.saveDialog(chatDialog).flatMap { UserHelper.saveUsers(users) }.subscribe({ Log.v(ChatHelper.TAG, "create chat dialog, generating event"); EventBus.getDefault().post(UpdateDialogEvent()) }, {})
        }
        super.onSuccess(chatDialog, args)
    }
}
