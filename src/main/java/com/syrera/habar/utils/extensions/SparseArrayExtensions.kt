package com.syrera.habar.utils.extensions

import android.util.SparseArray

/**
 * The last index of the array, -1 when it is empty, so 0..getMax() walks every entry.
 */
fun <T> SparseArray<T>.getMax(): Int = size() - 1

val <T> SparseArray<T>.max: Int
    @JvmName("maxIndex") get() = getMax()
