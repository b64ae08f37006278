package com.syrera.habar.database

import rx.functions.Func1

/**
 * Wraps a Kotlin lambda as an rx Func1 over untyped values.
 */
@Suppress("UNCHECKED_CAST")
internal class Func1Adapter(private val function: (Any?) -> Any?) : Func1<Any?, Any?> {

    override fun call(value: Any?): Any? {
        return function(value)
    }
}
