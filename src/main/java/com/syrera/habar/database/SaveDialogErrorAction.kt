/*
 * Error handler for a local dialog save; the throwable is dropped silently.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object SaveDialogErrorAction : Action1<Throwable?> {
    override fun call(throwable: Throwable?) {}
}
