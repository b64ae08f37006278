/*
 * Turns the checked radio button in the data-restriction dialog into a restriction type, saves
 * that type's integer under the key's text through the fragment's preferences helper, then posts a
 * follow-up runnable 200 ms later.
 */
package com.syrera.habar.settings.data_restriction

import android.os.Handler

import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioGroup

class DataRestrictionCheckedChangeListener(val dialog: SettingsDataRestrictionFragment.DataRestrictionDialog
                                           , private val restrictionKey: DataRestrictionKey) : SettingsRadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
        // An unrecognised id falls back to NEVER, so 0 is saved in that case.
        val type = when (checkedId) {
            R.id.settingsDataRestrictionNever -> DataRestrictionType.NEVER
            R.id.settingsDataRestrictionWiFi -> DataRestrictionType.WI_FI
            R.id.settingsDataRestrictionWiFiAndMobile -> DataRestrictionType.WIFI_AND_MOBILE
            else -> DataRestrictionType.NEVER
        }.type

        dialog.fragment.sharedPrefsHelper.save(restrictionKey.text, type)

        // Handler() binds to the calling thread's looper, and the runnable receives this listener.
        Handler().postDelayed(DataRestrictionCheckedRunnable(this), 200)
    }
}
