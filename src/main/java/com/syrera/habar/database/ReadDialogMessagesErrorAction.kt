package com.syrera.habar.database

import rx.functions.Action1

internal object ReadDialogMessagesErrorAction : Action1<Throwable> {
    /**
     * Discards the error, which may be null; nothing is logged.
     */
    override fun call(throwable: Throwable?) {
    }
}
