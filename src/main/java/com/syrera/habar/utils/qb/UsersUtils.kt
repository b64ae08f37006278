package com.syrera.habar.utils.qb

import android.util.SparseArray
import com.quickblox.users.model.QBUser

object UsersUtils {

    /** Every id mapped to its loaded user, or to a user named by the id if it is not loaded. */
    fun getListAllUsersFromIds(loadedUsers: List<QBUser>, ids: List<Int>): SparseArray<QBUser> {
        val users = SparseArray<QBUser>(ids.size)
        ids.forEach { id ->
            users.put(id, loadedUsers.firstOrNull { it.id == id } ?: QBUser(id).apply { fullName = id.toString() })
        }
        return users
    }

    fun getIdsNotLoadedUsers(loadedUsers: List<QBUser>, ids: List<Int>): ArrayList<Int> {
        val loadedIds = loadedUsers.map { it.id }
        return ArrayList(ids.filter { it !in loadedIds })
    }
}
