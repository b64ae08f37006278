/*
 * Rx error handler that prints each throwable's stack trace and does nothing else.
 */
package com.syrera.habar.chat.interactors

import rx.functions.Action1

internal object OccupantsErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
