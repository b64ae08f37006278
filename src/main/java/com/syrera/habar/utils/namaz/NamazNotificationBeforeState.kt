/*
 * Lead-time options in minutes, each paired with a label string. NON carries null instead of a
 * count, so any reader of minBefore must handle null.
 */
package com.syrera.habar.utils.namaz

import android.support.annotation.StringRes
import com.syrera.habar.R

enum class NamazNotificationBeforeState(@StringRes val text : Int, val minBefore : Int? ) {
    /**
     * Null rather than 0 marks the option that has no lead time at all.
     */
    NON( R.string.NamazNotificationBeforeNon, null ),
    MIN_5(R.string.NamazNotificationBefore5, 5 ),
    MIN_10(R.string.NamazNotificationBefore10, 10 ),
    MIN_15(R.string.NamazNotificationBefore15, 15 ),
    MIN_20(R.string.NamazNotificationBefore20, 20 ),
    MIN_25(R.string.NamazNotificationBefore25, 25 ),
    MIN_30(R.string.NamazNotificationBefore30, 30 )
}
