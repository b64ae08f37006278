package com.syrera.habar.utils

import com.pixplicity.easyprefs.library.Prefs

/**
 * Stores whether religion features are on as a Prefs boolean that defaults to true.
 */
object ReligionUtils {

  private const val KEY_IS_RELIGION_ON = "KEY_IS_RELIGION_ON"

  fun isReligionOn(): Boolean = Prefs.getBoolean(KEY_IS_RELIGION_ON, true)

  fun setIsReligionOn(isReligionOn: Boolean) = Prefs.putBoolean(KEY_IS_RELIGION_ON, isReligionOn)

}
