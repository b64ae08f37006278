package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException

/**
 * Both outcomes are re-dispatched through the wrapper's main-thread helpers, and the wrapper is
 * built from callback2.
 */
class JoinCallback(private val callback: QBEntityCallback<Void>, callback2: QBEntityCallback<Void>)
    : QbEntityCallbackWrapper<Void>(callback2) {
    override fun onSuccess(result: Void?, b: Bundle?) {
        onSuccessInMainThread(result, b)
    }

    override fun onError(e: QBResponseException?) {
        onErrorInMainThread(e)
    }
}
