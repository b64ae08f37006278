package com.syrera.habar.database

import com.quickblox.users.model.QBUser
import rx.Observable
import rx.functions.Func1

/**
 * Func1 form of UserHelper.saveUsers; the unchecked cast assumes it emits UserModel iterables.
 */
@Suppress("UNCHECKED_CAST")
internal object SaveDialogUsersFunc : Func1<ArrayList<QBUser>, Observable<Iterable<UserModel>>> {
    override fun call(qbUsers: ArrayList<QBUser>): Observable<Iterable<UserModel>> {
        return UserHelper.saveUsers(qbUsers) as Observable<Iterable<UserModel>>
    }
}
