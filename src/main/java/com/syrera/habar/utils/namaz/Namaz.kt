/*
 * Lists six prayer-time entries in declaration order, each pairing a string resource for its title
 * with a drawable resource for its icon. The values are Serializable, so they can be passed
 * wherever a Serializable is accepted.
 */
package com.syrera.habar.utils.namaz

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import com.syrera.habar.R
import java.io.Serializable

enum class Namaz(
        @StringRes val titleResId : Int,
        @DrawableRes val drawableResId : Int
) : Serializable {
    Fajr( R.string.FajrTitle, R.drawable.fadjr ),
    Shuruk( R.string.ShurukTitle, R.drawable.sunrise ),
    Dhuhr( R.string.ZuhrTitle, R.drawable.zuhr ),
    Asr( R.string.AsrTitle, R.drawable.asr ),
    Maghrib( R.string.MagribTitle, R.drawable.maghrib ),
    Isha( R.string.IshaTitle, R.drawable.isha )
}
