/*
 * The namaz states, each carrying the drawable resource id of its icon.
 */
package com.syrera.habar.utils.namaz

import android.support.annotation.DrawableRes

import com.syrera.habar.R

enum class NamazState(@DrawableRes val iconResId: Int) {
    NO(R.drawable.ic_azan_no),
    DEFAULT(R.drawable.ic_azan_on),
    AZAN(R.drawable.ic_azan_azan),
    MUTE(R.drawable.ic_azan_mute)
}
