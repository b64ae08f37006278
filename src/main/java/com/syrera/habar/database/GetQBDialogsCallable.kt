package com.syrera.habar.database

import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import java.util.concurrent.Callable

internal object GetQBDialogsCallable : Callable<ArrayList<QBChatDialog>> {
    override fun call(): ArrayList<QBChatDialog> {
        // Blocking network call, since perform() runs synchronously; call this off the main
        // thread.
        val qbChatDialogs = QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform()

        for (dialog in qbChatDialogs) {
            val occupantIdsList = dialog.occupants
            // Page size equals the occupant count, so page 1 fetches every occupant of the dialog
            // in one request.
            val requestBuilder = QBPagedRequestBuilder(occupantIdsList.size, 1)
            val qbUsers = QBUsers.getUsersByIDs(occupantIdsList, requestBuilder).perform()
            // Users are fetched and saved once per dialog, so a user in several dialogs is handled
            // each time.
            UserHelper.saveUsers(qbUsers)
                    .subscribe(SaveUsersSuccessAction, SaveUsersErrorAction)
            ContactHelper.saveQbUsers(qbUsers)
                    .subscribe(SaveContactsSuccess, SaveContactsError)
        }
        return qbChatDialogs
    }
}
