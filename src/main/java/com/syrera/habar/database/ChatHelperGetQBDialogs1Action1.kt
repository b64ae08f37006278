/*
 * Accepts an iterable of user models and performs no action on it.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object ChatHelperGetQBDialogs1Action1 : Action1<Iterable<UserModel>> {

    override fun call(users: Iterable<UserModel>?) {
    }
}
