package com.syrera.habar.database

import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import java.util.concurrent.Callable

/**
 * Fetches the given users synchronously with the caller's paging; perform() blocks, so run it off
 * the main thread.
 */
internal class GetUsersByIdsCallable(private val userIds: Collection<Int>,
                                     private val requestBuilder: QBPagedRequestBuilder)
    : Callable<ArrayList<QBUser>> {
    override fun call(): ArrayList<QBUser> {
        return QBUsers.getUsersByIDs(userIds,
                requestBuilder).perform()
    }
}
