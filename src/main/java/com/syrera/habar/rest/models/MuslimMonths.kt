/*
 * Lists twelve months, each tied to a string resource; a constant's ordinal equals its numeric
 * suffix, so month_0 has ordinal 0 and month_11 has ordinal 11.
 */
package com.syrera.habar.rest.models

import android.support.annotation.StringRes

import com.syrera.habar.R

enum class MuslimMonths(@StringRes val monthResId: Int){
    month_0(R.string.Month_0),
    month_1(R.string.Month_1),
    month_2(R.string.Month_2),
    month_3(R.string.Month_3),
    month_4(R.string.Month_4),
    month_5(R.string.Month_5),
    month_6(R.string.Month_6),
    month_7(R.string.Month_7),
    month_8(R.string.Month_8),
    month_9(R.string.Month_9),
    month_10(R.string.Month_10),
    month_11(R.string.Month_11)
}
