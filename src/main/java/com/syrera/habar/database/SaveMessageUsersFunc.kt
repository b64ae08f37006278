package com.syrera.habar.database

import com.quickblox.users.model.QBUser
import rx.Observable
import rx.functions.Func1

/**
 * Func1 form of UserHelper.saveUsers; the cast assumes UserModel iterables are emitted.
 */
@Suppress("UNCHECKED_CAST")
internal object SaveMessageUsersFunc : Func1<ArrayList<QBUser>, Observable<Iterable<UserModel>>> {
    override fun call(users: ArrayList<QBUser>): Observable<Iterable<UserModel>> {
        return UserHelper.saveUsers(users) as Observable<Iterable<UserModel>>
    }
}
