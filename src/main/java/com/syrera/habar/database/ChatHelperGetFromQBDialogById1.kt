/*
 * Fetches one dialog by id from the QuickBlox REST service synchronously when called, and throws
 * QBResponseException if the request fails.
 */
package com.syrera.habar.database

import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.exception.QBResponseException
import java.util.concurrent.Callable

internal class ChatHelperGetFromQBDialogById1(private val dialogId: String) : Callable<QBChatDialog> {
    @kotlin.Throws(QBResponseException::class)
    override fun call(): QBChatDialog {
        return QBRestChatService.getChatDialogById(dialogId).perform()
    }
}
