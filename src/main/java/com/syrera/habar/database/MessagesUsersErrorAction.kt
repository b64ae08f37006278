package com.syrera.habar.database

import rx.functions.Action1

/**
 * Ignores the error; nothing is reported to any callback or logged.
 */
@Suppress("UNCHECKED_CAST")
internal object MessagesUsersErrorAction : Action1<Throwable> {
    override fun call(throwable: Throwable) {
    }
}
