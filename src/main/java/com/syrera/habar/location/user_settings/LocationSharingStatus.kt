/*
 * Three sharing statuses, each tied to a string resource; no entry passes args, so args starts
 * empty.
 */
package com.syrera.habar.location.user_settings

import android.support.annotation.StringRes

import com.syrera.habar.R

enum class LocationSharingStatus(@StringRes val resId: Int, vararg var args: Any) {
    ALLOW(R.string.UserSettingsLocationAllow),
    ALLOW_BEFORE(R.string.UserSettingsLocationAllowBefore),
    DENIED(R.string.LocRightDenied)
    ;
}
