/*
 * On success it reloads the dialog's users and ignores the returned dialog. On error it shows a
 * snackbar whose action retries the update, and selectedUsers is kept so that the retry resends
 * the same list.
 */
package com.syrera.habar.chat

import android.os.Bundle
import android.view.View

import com.syrera.habar.R
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser

internal class UpdateDialogCallback(private val activity: ChatActivity,
                           private val selectedUsers: ArrayList<QBUser>) : QBEntityCallback<QBChatDialog> {
    override fun onSuccess(result: QBChatDialog?, bundle: Bundle?) {
        activity.requestLoadDialogUsers()
    }

    override fun onError(e: QBResponseException?) {
        activity.showErrorSnackbar(R.string.ChatInfoAddPeopleError, e, View.OnClickListener { activity.requestUpdateDialog(selectedUsers) })
    }
}
