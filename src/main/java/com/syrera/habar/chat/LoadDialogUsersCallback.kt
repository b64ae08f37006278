/*
 * On success it requests the chat history only if activity.chatAdapter already exists, ignoring
 * the fetched users. On error it shows a snackbar whose action retries loading the users.
 */
package com.syrera.habar.chat

import android.os.Bundle
import android.view.View

import com.syrera.habar.R
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser

internal class LoadDialogUsersCallback(private val activity: ChatActivity) : QBEntityCallback<ArrayList<QBUser>> {
    override fun onSuccess(usersFromDB: ArrayList<QBUser>?, bundle: Bundle?) {
        if (activity.chatAdapter != null) {
            activity.requestLoadChatHistory()
        }
    }

    override fun onError(e: QBResponseException?) {
        activity.showErrorSnackbar(R.string.ChatLoadUsersError, e, View.OnClickListener { activity.requestLoadDialogUsers() })
    }
}
