/*
 * Lets the user choose a high-latitude calculation method, stored as the int 0, 1 or 2 under
 * NamazCalcSettings.HIGH_LATS_METHOD. initViews reads the stored number, with a default of 0, and
 * checks the radio child at that index. It then listens for checks and saves the number mapped
 * from the checked button id. The layout's child order therefore has to match this numbering.
 */
package com.syrera.habar.settings.namaz

import android.os.Bundle
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper

class SettingsNamazHighLatsFragment: BaseFragment<SettingsNamazHighLatsFragment>() {

    companion object {
        fun newInstance(): SettingsNamazHighLatsFragment {
            val fragment = SettingsNamazHighLatsFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_namaz_high_lats
    }

    override fun initViews() {
        val currentHighLatsMethod = SharedPrefsHelper.getInstance()
            .get(NamazCalcSettings.HIGH_LATS_METHOD.text, 0)

        val radioGroup = view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazHighLatsRadioGroup)

        // The stored number is used directly as a child index. For example, 2 checks the third
        // child.
        val currentRadio = radioGroup.getChildAt(currentHighLatsMethod) as SettingsRadioButton
        currentRadio.buttonIsChecked = true

        view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazHighLatsRadioGroup)
            .setOnCheckedChangeListener(object : SettingsRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
                    // Only the midnight and one-seventh ids map to 1 and 2. Any other id,
                    // including the first option, saves 0.
                    val highLatMethodNum: Int =
                        when (checkedId) {
                            R.id.settings_namaz_calc_high_lats_angle_midnight -> 1
                            R.id.settings_namaz_calc_high_lats_angle_one_seventh -> 2
                            else -> 0
                        }

                    SharedPrefsHelper.getInstance()
                        .save(NamazCalcSettings.HIGH_LATS_METHOD.text, highLatMethodNum)
                }

                override fun onClicked(clickedId: Int) {
                    TODO("not implemented")
                }
            })
    }
}
