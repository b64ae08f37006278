/*
 * Lets the user pick the prayer-time calculation method, saving it as an integer from 0 to 6 and
 * opening a custom-angles screen when the custom option is chosen. onStart refreshes the custom
 * option's subheader from the stored Fajr and Isha angles and checks the saved method, and only
 * then arms canOpenCustomCalcFragment; onStop disarms it. Arming the flag after the restore keeps
 * any check change fired by that restore from opening the custom screen, and
 * customCalcFragmentOpened stops a click and a check change in the same start cycle from opening
 * it twice.
 */
package com.syrera.habar.settings.namaz

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper

class SettingsNamazCalcTypeFragment : BaseFragment<SettingsNamazCalcTypeFragment>() {

    /**
     * True only between the end of onStart and onStop, and gates opening the custom screen from
     * check changes.
     */
    private var canOpenCustomCalcFragment = false
    /**
     * Reset in each onStart, so the custom screen opens at most once per start, whether by a click
     * or by a check change.
     */
    private var customCalcFragmentOpened = false
    private val sharedPrefsHelper = SharedPrefsHelper.getInstance()

    override fun onStart() {
        super.onStart()

        // The defaults are 16.0 for Fajr and 15.0 for Isha when nothing is stored.
        val fajrCustomValue =
            sharedPrefsHelper.get(NamazCalcSettings.CALC_METHOD_CUSTOM_FAJR_VALUE.text, 16.0f)
        val ishaCustomValue =
            sharedPrefsHelper.get(NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text, 15.0f)
        // With the defaults the subheader reads 16.0° / 15.0°, and the decimal separator follows
        // the default locale.
        val fajrCustomValueString = "%.1f".format(fajrCustomValue)
        val ishaCustomValueString = "%.1f".format(ishaCustomValue)
        val subHeaderValue = "$fajrCustomValueString° / $ishaCustomValueString°"
        view!!.findViewById<SettingsRadioButton>(R.id.settingsNamazCustomAngles)
            .setSubHeader(subHeaderValue)

        // The saved value is used as the child index, so the group's children must be ordered to
        // match the values 0 to 6.
        val position = sharedPrefsHelper.get(NamazCalcSettings.CALC_METHOD.text, 0)
        val radioGroup =
            view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazCalcRadioGroup)
        val radioButton = radioGroup.getChildAt(position) as SettingsRadioButton
        radioButton.buttonIsChecked = true

        canOpenCustomCalcFragment = true
        customCalcFragmentOpened = false
    }

    override fun onStop() {
        super.onStop()
        canOpenCustomCalcFragment = false
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_namaz_calc
    }

    override fun initViews() {
        view!!.findViewById<SettingsRadioGroup>(R.id.settingsNamazCalcRadioGroup)
            .setOnCheckedChangeListener(object : SettingsRadioGroup.OnCheckedChangeListener {
                override fun onClicked(clickedId: Int) {
                    // A direct click opens the custom screen even while canOpenCustomCalcFragment
                    // is false.
                    if (clickedId == R.id.settingsNamazCustomAngles && !customCalcFragmentOpened) {
                        openCustomCalcFragment()
                        customCalcFragmentOpened = true
                    }
                }

                override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
                    var settingsValue = 0
                    when (checkedId) {
                        R.id.settingsNamazJafari -> settingsValue = 1
                        R.id.settingsNamazKarachi -> settingsValue = 2
                        R.id.settingsNamazMwl -> settingsValue = 3
                        R.id.settingsNamazMakkah -> settingsValue = 4
                        R.id.settingsNamazEgypt -> settingsValue = 5
                        R.id.settingsNamazTehran -> settingsValue = 6
                    }

                    // A value of 0 means none of the six listed ids matched, which is the custom
                    // option's case.
                    if (settingsValue == 0 && canOpenCustomCalcFragment) {
                        openCustomCalcFragment()
                        customCalcFragmentOpened = true
                    }
                    sharedPrefsHelper.save(NamazCalcSettings.CALC_METHOD.text, settingsValue)
                }
            })
    }

    private fun openCustomCalcFragment() {
        val activity = activity as AppCompatActivity
        val actionBar = activity.supportActionBar
        actionBar?.setTitle(resources.getString(R.string.SettingNamazMethodCustomTitle))
        // Replaces the container and adds to the back stack, so Back returns to this list, where
        // onStart rechecks the method and re-arms the flags.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.container, SettingsNamazCustomCalcTypeFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    companion object {
        fun newInstance(): SettingsNamazCalcTypeFragment {
            val fragment =
                SettingsNamazCalcTypeFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
