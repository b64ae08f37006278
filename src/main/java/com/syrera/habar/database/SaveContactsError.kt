/*
 * An Rx error action that ignores any throwable it receives, null included.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object SaveContactsError : Action1<Throwable?> {
    override fun call(throwable: Throwable?) {}
}
