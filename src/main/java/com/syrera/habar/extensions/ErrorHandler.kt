/*
 * Subscribes to RxJava 1 Single, Observable and Completable sources and sorts any error into
 * caller-supplied handlers. Each splitErrorSubscribe overload passes its success value straight
 * through and hands every error to processError, which logs it, calls onAnyError, then picks the
 * network or business handler using isNetworkException. When the matching handler is absent, a
 * localized fallback message goes to onElse instead, so callers need pass only the handlers they
 * care about.
 */
package com.syrera.habar.extensions

import com.syrera.habar.HabarApp
import com.syrera.habar.R
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import timber.log.Timber

fun <T> Single<T>.splitErrorSubscribe(onSuccess: (T) -> Unit,
                                      onNetworkConnectionError: ((throwable: Throwable) -> Unit)? = null,
                                      onAppBusinessError: ((throwable: Throwable) -> Unit)? = null,
                                      onAnyError: ((throwable: Throwable) -> Unit)? = null,
                                      onElse: ((throwable: Throwable, message: String) -> Unit)? = null
): Subscription =
    subscribe({ onSuccess(it) }, {
        processError(it, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
    })

fun <T> Observable<T>.splitErrorSubscribe(onSuccess: (T) -> Unit,
                                          onNetworkConnectionError: ((throwable: Throwable) -> Unit)? = null,
                                          onAppBusinessError: ((throwable: Throwable) -> Unit)? = null,
                                          onAnyError: ((throwable: Throwable) -> Unit)? = null,
                                          onElse: ((throwable: Throwable, message: String) -> Unit)? = null
): Subscription =
    subscribe({ onSuccess(it) }, {
        processError(it, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
    })

fun Completable.splitErrorSubscribe(onSuccess: () -> Unit,
                                    onNetworkConnectionError: ((throwable: Throwable) -> Unit)? = null,
                                    onAppBusinessError: ((throwable: Throwable) -> Unit)? = null,
                                    onAnyError: ((throwable: Throwable) -> Unit)? = null,
                                    onElse: ((throwable: Throwable,
                                              message: String) -> Unit)? = null
): Subscription =
    subscribe({ onSuccess() }) {
        processError(it, onNetworkConnectionError, onAppBusinessError, onAnyError, onElse)
    }


/**
 * The handlers are independent: onAnyError runs in addition to the routed handler, not instead of
 * it, and when neither the routed handler nor onElse is given, the error is only logged.
 */
private fun processError(throwable: Throwable,
                         onNetworkConnectionError: ((throwable: Throwable) -> Unit)? = null,
                         onAppBusinessError: ((throwable: Throwable) -> Unit)? = null,
                         onAnyError: ((throwable: Throwable) -> Unit)? = null,
                         onElse: ((throwable: Throwable, message: String) -> Unit)? = null) {

    Timber.tag("SplitErrorSubscribe").e(throwable)


    onAnyError?.invoke(throwable)

    // Holds the fallback message when no specific handler exists, or null when one handled the
    // error. For example, a SocketTimeoutException with only onElse supplied takes the network
    // branch, finds no handler, and onElse receives the NetNotReachableError string.
    val isGeneralError = if (throwable.isNetworkException()) {
        if (onNetworkConnectionError == null) {
            HabarApp.getInstance().getString(R.string.NetNotReachableError)
        } else {
            onNetworkConnectionError(throwable)
            null
        }
    } else {
        // Every throwable not matched by isNetworkException, such as a parsing or server error,
        // lands in this branch.
        if (onAppBusinessError == null) {
            HabarApp.getInstance().getString(R.string.ErrorUnknown)
        } else {
            onAppBusinessError(throwable)
            null
        }
    }
    if (isGeneralError != null)
        if (onElse != null)
            onElse(throwable, isGeneralError)
}

/**
 * SocketTimeoutException is tested separately because it derives from InterruptedIOException, not
 * SocketException; a null receiver yields false.
 */
fun Throwable?.isNetworkException() = this is ConnectException ||
        this is SocketException ||
        this is SocketTimeoutException ||
        this is UnknownHostException ||
        this is ProtocolException
