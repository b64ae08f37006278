/*
 * Resolves each local user model to its QuickBlox user, then creates a dialog with those users,
 * name and avatar on the REST service and returns it synchronously.
 */
package com.syrera.habar.database

import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.exception.QBResponseException
import java.util.concurrent.Callable

internal class ChatHelperCreateDialogWithUsers1(private val users: List<UserModel>, private val name: String, private val avatar: String) : Callable<QBChatDialog> {
    @kotlin.Throws(QBResponseException::class)
    override fun call(): QBChatDialog {
        // Users without a known QuickBlox account are left out of the dialog
        val qbUsers = users.mapNotNull { user -> UserHelper.getUserById(user.id) }
        // The dialog can have fewer occupants than the input list if some lookups return null.
        return QBRestChatService.createChatDialog(QbDialogUtils.createDialog(qbUsers, name, avatar)).perform()
    }
}
