/*
 * Logs any error passed to it under the chat helper tag, together with its stack trace.
 */
package com.syrera.habar.database

import android.util.Log
import rx.functions.Action1

internal object ChatHelperDecreaseUnreadMessagesCount2 : Action1<Throwable> {

    override fun call(throwable: Throwable) {
        Log.e(ChatHelper.TAG, throwable.message, throwable)
    }
}
