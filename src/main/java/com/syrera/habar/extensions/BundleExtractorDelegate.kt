/*
 * Caches the initializer's result on first read; the private EMPTY sentinel lets a null result
 * stay cached, and setValue overwrites the cache so the initializer is then skipped.
 */
package com.syrera.habar.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BundleExtractorDelegate<in R, T>(private val initializer: (R, KProperty<*>) -> T) : ReadWriteProperty<R, T> {

    private object EMPTY

    private var value: Any? = EMPTY

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        if (value === EMPTY) {
            value = initializer(thisRef, property)
        }
        return value as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }
}
