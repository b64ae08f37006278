/*
 * Lists the choices for how long location is shared. Each pairs a label string with a lock
 * drawable: NEVER has a closed lock, ONE to EIGHT hours have numbered open locks, and FOREVER has
 * a plain open lock.
 */
package com.syrera.habar.location.user_settings

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import com.syrera.habar.R

enum class LocationSharingState(
        @StringRes
        val textResId: Int,
        @DrawableRes
        val drawableResId: Int) {
    /**
     * Declaration order runs from no sharing to unlimited sharing, so the ordinal grows with the
     * allowed duration.
     */
    NEVER(R.string.LocationDenied, R.drawable.ic_lock),
    ONE(R.string.UserSettingsDialogLayoutOneHour, R.drawable.ic_lock_open_1),
    TWO(R.string.UserSettingsDialogLayoutTwoHour, R.drawable.ic_lock_open_2),
    THREE(R.string.UserSettingsDialogLayoutThreeHour, R.drawable.ic_lock_open_3),
    FOUR(R.string.UserSettingsDialogLayoutFourHour, R.drawable.ic_lock_open_4),
    FIVE(R.string.UserSettingsDialogLayoutFiveHour, R.drawable.ic_lock_open_5),
    SIX(R.string.UserSettingsDialogLayoutSixHour, R.drawable.ic_lock_open_6),
    SEVEN(R.string.UserSettingsDialogLayoutSevenHour, R.drawable.ic_lock_open_7),
    EIGHT(R.string.UserSettingsDialogLayoutEightHour, R.drawable.ic_lock_open_8),
    FOREVER(R.string.LocationAllowFree, R.drawable.ic_lock_open)
}
