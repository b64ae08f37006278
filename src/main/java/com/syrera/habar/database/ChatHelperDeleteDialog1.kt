/*
 * Deletes one dialog by its id on the QuickBlox REST service when called, blocking until the
 * request completes and throwing QBResponseException on failure.
 */
package com.syrera.habar.database

import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.exception.QBResponseException
import java.util.concurrent.Callable

internal class ChatHelperDeleteDialog1(private val qbDialog: QBChatDialog) : Callable<Void> {
    @kotlin.Throws(QBResponseException::class)
    override fun call(): Void {
        return QBRestChatService.deleteDialog(qbDialog.dialogId, false).perform()
    }
}
