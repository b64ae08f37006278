/*
 * Creates a dialog with the given users, name and avatar on the QuickBlox REST service when
 * called, blocking until the server replies.
 */
package com.syrera.habar.database

import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import java.util.concurrent.Callable

internal class ChatHelperCreateDialogWithSelectedUsers2(private val users: List<QBUser>, private val name: String, private val avatar: String) : Callable<QBChatDialog> {
    @kotlin.Throws(QBResponseException::class)
    override fun call(): QBChatDialog {
        // perform() runs the request synchronously and throws QBResponseException if it fails.
        return QBRestChatService.createChatDialog(QbDialogUtils.createDialog(users, name, avatar)).perform()
    }
}
