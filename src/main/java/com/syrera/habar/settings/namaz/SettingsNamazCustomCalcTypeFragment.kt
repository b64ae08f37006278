/*
 * Lets the user view and choose custom fajr and isha angles, stored as floats in shared
 * preferences under the keys given by NamazCalcSettings. initViews fills both degree labels
 * through setValues, then each row opens a fresh CustomValueDialog for its own preference key. The
 * dialog builds 30 radio buttons from 9.0° to 23.5° in 0.5° steps and maps each button id to its
 * angle. It preselects the stored angle, and on a new check it saves that angle and cancels itself
 * after 200 ms. Cancel and dismiss both call setValues, so the labels show what was just saved.
 */
package com.syrera.habar.settings.namaz

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Window
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper

class SettingsNamazCustomCalcTypeFragment: BaseFragment<SettingsNamazCustomCalcTypeFragment>() {

    private val sharedPrefsHelper = SharedPrefsHelper.getInstance()

    companion object {
        fun newInstance(): SettingsNamazCustomCalcTypeFragment {
            val fragment = SettingsNamazCustomCalcTypeFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun initViews() {
        // Labels are filled first, so they show stored values even before any dialog opens.
        setValues()

        // set up dialog windows
        view!!.findViewById<RelativeLayout>(R.id.settingsNamazFadgrContainer)
            .setOnClickListener{
                // A new dialog object per click means the value map, selection and created flag
                // start empty each time.
                CustomValueDialog()
                    .createDialog(
                        resources.getString(R.string.namaz_calc_custom_fajr)
                        , NamazCalcSettings.CALC_METHOD_CUSTOM_FAJR_VALUE.text)
                    .show()
            }

        view!!.findViewById<RelativeLayout>(R.id.settingsNamazIshaContainer)
            .setOnClickListener{
                CustomValueDialog()
                    .createDialog(
                        resources.getString(R.string.namaz_calc_custom_isha)
                        , NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text)
                    .show()
            }

    }

    private fun setValues() {
        // Defaults are 16.0 for fajr and 15.0 for isha, the same defaults the dialog uses, so a
        // never-saved value is still preselected there.
        val fadgr = (sharedPrefsHelper.get(NamazCalcSettings.CALC_METHOD_CUSTOM_FAJR_VALUE.text, 16.0f)).toFloat()
        val isha = (sharedPrefsHelper.get(NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text, 15.0f)).toFloat()

        // For example, an unsaved fajr angle shows as "16.0°".
        view!!.findViewById<TextView>(R.id.settingsNamazFadgrValue).text = "$fadgr°"
        view!!.findViewById<TextView>(R.id.settingsNamazIshaValue).text = "$isha°"
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_namaz_custom_calc
    }

    /**
     * Builds one selection dialog per use; createDialog must run before show because the dialog
     * field is lateinit.
     */
    private inner class CustomValueDialog {

        /**
         * With the 0.5 step and 30 buttons, the choices run from 9.0 up to 9.0 + 29 × 0.5 = 23.5.
         */
        private val initDialogCustomValue: Float = 9.0f
        private val dialogCustomValueStep: Float = 0.5f

        /**
         * Keyed by the view id of each generated button and read back when a button is checked.
         */
        private val valueMap: HashMap<Int, Float> = HashMap<Int, Float>()
        private lateinit var dialog: Dialog
        private var isDialogCreated: Boolean = false
        private var selectedRadioButton: SettingsRadioButton? = null

        fun createDialog(headerText: String, settingsKey: String): CustomValueDialog {
            valueMap.clear()
            dialog = Dialog(activity!!)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.fragment_settings_namaz_custom_dialog)
            dialog.setCancelable(true)
            // Both cancel and dismiss refresh the fragment labels, whichever way the dialog
            // closes.
            dialog.setOnCancelListener {
                setValues()
            }
            dialog.setOnDismissListener {
                setValues()
            }

            val dialogHeader: TextView? = dialog.findViewById<TextView>(R.id.settingsNamazCustomDialogHeader)
            val scrollView: ScrollView? = dialog.findViewById<ScrollView>(R.id.settingsNamazCustomDialogScroll)
            val dialogFooter: RelativeLayout? = dialog.findViewById<RelativeLayout>(R.id.settingsNamazCustomDialogFooterContainer)

            dialogHeader?.text = headerText

            dialogFooter?.setOnClickListener {
                dialog.cancel()
            }

            // Once shown, the list scrolls so the preselected button is at the top.
            dialog.setOnShowListener {
                if (selectedRadioButton != null) {
                    scrollView?.scrollTo(0, selectedRadioButton!!.top)
                }
            }

            val radioGroup: SettingsRadioGroup? = dialog.findViewById<SettingsRadioGroup>(R.id.settingsNamazDialogRadioGroup)

            // The default is chosen by key and matches setValues.
            val oldValue = (sharedPrefsHelper.get(settingsKey,
                if (settingsKey == NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text) 15.0f else 16.0f)).toFloat()
            var currentValue: Float = initDialogCustomValue
            val radioHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56.0f,
                resources.displayMetrics
            )

            // currentValue advances even when activity is null, so button i always holds 9.0 + i ×
            // 0.5. For example, i = 14 gives 16.0.
            for (i in 0..29) {
                if (activity != null) {
                    val radioButton = SettingsRadioButton(activity!!)
                    radioButton.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        radioHeight.toInt()
                    )
                    radioButton.setHeader(String.format("%.1f", currentValue) + "°")

                    radioGroup?.addView(radioButton)
                    valueMap[radioButton.id] = currentValue

                    // Only a stored value that lies exactly on the 0.5 grid gets preselected; any
                    // other leaves nothing checked and no scroll on show.
                    if (currentValue == oldValue) {
                        selectedRadioButton = radioButton
                    }
                }

                currentValue += dialogCustomValueStep
            }

            radioGroup?.setOnCheckedChangeListener(object : SettingsRadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
                    // The flag stops the preselection below from saving a value if checking it
                    // notifies this listener.
                    if (isDialogCreated && valueMap.isNotEmpty()) {
                        val selectedValue = valueMap.get(checkedId)

                        sharedPrefsHelper.save(settingsKey, selectedValue)

                        // Closing waits 200 ms after the save; the cancel then triggers setValues
                        // through the cancel listener.
                        Handler().postDelayed(
                            { dialog.cancel() }, 200L)
                    }
                }

                override fun onClicked(clickedId: Int) {
                    TODO("not implemented")
                }
            })

            // The flag is set only after preselection, so this check is not treated as a user
            // choice.
            selectedRadioButton?.buttonIsChecked = true
            isDialogCreated = true

            return this
        }

        fun show(): CustomValueDialog {
            dialog.show()
            return this
        }
    }

}
