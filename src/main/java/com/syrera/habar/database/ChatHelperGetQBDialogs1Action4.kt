/*
 * Accepts a throwable, possibly null, and performs no action on it.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object ChatHelperGetQBDialogs1Action4 : Action1<Throwable> {

    override fun call(throwable: Throwable?) {
    }
}
