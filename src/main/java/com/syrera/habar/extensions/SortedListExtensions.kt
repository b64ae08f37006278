/*
 * Linear scan of a SortedList that returns the first matching index, or -1.
 */
package com.syrera.habar.extensions

import android.support.v7.util.SortedList

inline fun <T> SortedList<T>.indexOfFirst(predicate: (T) -> Boolean): Int {
    return (0 until this.size()).firstOrNull { predicate(this[it]) } ?: -1
}
