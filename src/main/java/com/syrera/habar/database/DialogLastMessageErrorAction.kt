/*
 * Logs a failed last-message update for a dialog at error level under the ChatHelper tag, with its
 * stack trace.
 */
package com.syrera.habar.database

import android.util.Log

import rx.functions.Action1

internal object DialogLastMessageErrorAction : Action1<Throwable?> {
    override fun call(throwable: Throwable?) {
        Log.e(ChatHelper.TAG, throwable?.message, throwable)
    }
}
