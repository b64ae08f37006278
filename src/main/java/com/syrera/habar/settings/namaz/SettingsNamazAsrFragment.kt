/*
 * Shows the Asr calculation choice as a radio group, checking the saved choice when views are set
 * up and saving a new value whenever the checked button changes. The saved integer is used
 * directly as a child index into the group, so the button order must match the saved values: 0 for
 * the first child and 1 for the Hanafi button.
 */
package com.syrera.habar.settings.namaz

import android.os.Bundle

import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper

class SettingsNamazAsrFragment : BaseFragment<SettingsNamazAsrFragment>() {

    companion object {
        fun newInstance(): SettingsNamazAsrFragment {
            val fragment =
                SettingsNamazAsrFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_namaz_asr
    }

    override fun initViews() {
        // Falls back to 0, the first button, when nothing has been saved yet.
        val position =
            SharedPrefsHelper.getInstance().get(NamazCalcSettings.ASR_CALC_METHOD.text, 0)
        val radioGroup =
            view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazAsrRadioGroup)
        // Throws if the index has no child or the child is not a SettingsRadioButton.
        val radioButton = radioGroup.getChildAt(position) as SettingsRadioButton
        radioButton.buttonIsChecked = true

        view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazAsrRadioGroup)
            .setOnCheckedChangeListener(object : SettingsRadioGroup.OnCheckedChangeListener {
                override fun onClicked(clickedId: Int) {
                    throw NotImplementedError("An operation is not implemented: not implemented")
                }

                override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
                    // Any checked button other than Hanafi saves 0.
                    var settingsValue = 0
                    when (checkedId) {
                        R.id.settings_namaz_calc_asr_hanafi -> settingsValue = 1
                    }
                    SharedPrefsHelper.getInstance()
                        .save(NamazCalcSettings.ASR_CALC_METHOD.text, settingsValue)
                }
            })
    }
}
