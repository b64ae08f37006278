/*
 * Handles the result of a dialog-users update. When the dialog is not null, it saves the new user
 * list and the dialog locally, each through its own Rx subscription whose result is not awaited,
 * and then logs the dialog's users.
 */
package com.syrera.habar.database

import android.os.Bundle

import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback

class UpdateDialogUsersCallback(private val newQbDialogUsersList: List<UserModel>,
                                 private val callback: QBEntityCallback<QBChatDialog>,
                                 wrappedCallback: QBEntityCallback<QBChatDialog>
) : QbEntityCallbackWrapper<QBChatDialog>(wrappedCallback) {
    override fun onSuccess(qbDialog: QBChatDialog?, bundle: Bundle?) {
        if (qbDialog != null) {
            UserHelper.saveUsers(UserHelper.convertFromEntity(newQbDialogUsersList))
                    .subscribe(SaveUsersSuccessAction, SaveUsersErrorAction)
            ChatHelper.saveDialog(qbDialog)
                    .subscribe(SaveDialogSuccessAction, SaveDialogErrorAction)
            QbDialogUtils.logDialogUsers(qbDialog)
        }
        // Runs whether or not the dialog is null, and it runs before the local saves have
        // finished.
        super.onSuccess(qbDialog, bundle)
    }
}
