package com.syrera.habar.utils.qb

import com.quickblox.core.QBEntityCallback
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import java.util.ArrayList

/**
 * The QuickBlox REST requests that screens start without waiting on them.
 */
class QBResRequestExecutor {

    fun signOutUser(callback: QBEntityCallback<Void?>) {
        QBUsers.signOut().performAsync(callback)
    }

    fun loadUsersByIds(usersIds: Collection<Int>, callback: QBEntityCallback<ArrayList<QBUser>>) {
        QBUsers.getUsersByIDs(usersIds, null).performAsync(callback)
    }
}
