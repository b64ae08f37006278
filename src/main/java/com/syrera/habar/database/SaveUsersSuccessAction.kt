/*
 * Success handler for saving users; the saved models are ignored.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object SaveUsersSuccessAction : Action1<Iterable<UserModel?>> {
    override fun call(userModels: Iterable<UserModel?>) {}
}
