/*
 * Adapts a Kotlin function to an RxJava Action1 by forwarding each call to it.
 */
package com.syrera.habar.chat.interactors

import rx.functions.Action1

internal class Action1FromFunction<T>(private val function: (T) -> Unit) : Action1<T> {
    override fun call(t: T) {
        function(t)
    }
}
