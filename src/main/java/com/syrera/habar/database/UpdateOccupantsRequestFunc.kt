/*
 * Sends the dialog to QBRestChatService.updateGroupChatDialog with the stored request builder and
 * returns the dialog from the response; perform() blocks the calling thread until the request
 * completes.
 */
package com.syrera.habar.database

import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.request.QBDialogRequestBuilder

import rx.functions.Func1

internal class UpdateOccupantsRequestFunc(private val requestBuilder: QBDialogRequestBuilder) : Func1<QBChatDialog, QBChatDialog> {
    override fun call(dialog: QBChatDialog): QBChatDialog {
        return QBRestChatService.updateGroupChatDialog(dialog, requestBuilder).perform()
    }
}
