/*
 * Adapts a Kotlin function to an RxJava Func1 and returns its result from each call.
 */
package com.syrera.habar.chat.interactors

import rx.functions.Func1

internal class Func1FromFunction<T, R>(private val function: (T) -> R) : Func1<T, R> {
    override fun call(t: T): R {
        return function(t)
    }

}
