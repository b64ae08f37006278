/*
 * Converts a dp count to whole pixels using the application's screen density, truncating the
 * result, so 3.dp() at density 2.625 gives 7.
 */
@file:JvmName("StickersRecyclerView1Kt")

package com.syrera.habar.chat.sticker

import com.syrera.habar.HabarApp

fun Int.dp(): Int {
    if (this == 0) return 0
    val metrics = HabarApp.getInstance().resources?.displayMetrics
            ?: throw IllegalArgumentException("Metrics is null")
    return (this.toFloat() * metrics.density).toInt()
}
