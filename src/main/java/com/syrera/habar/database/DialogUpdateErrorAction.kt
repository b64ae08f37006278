/*
 * Error handler for a dialog update that drops the throwable without logging.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object DialogUpdateErrorAction : Action1<Throwable?> {
    override fun call(throwable: Throwable?) {}
}
