package com.syrera.habar.chat

import rx.functions.Action1

/**
 * Wraps a Kotlin function so it can be passed where an rx [Action1] is expected.
 */
internal class SamAction1Wrapper(private val function: (Any?) -> Any) : Action1<Any?> {
    override fun call(t: Any?) {
        // The function's result is discarded, since Action1 returns nothing.
        function(t)
    }
}
