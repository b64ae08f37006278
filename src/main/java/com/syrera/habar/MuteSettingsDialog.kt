/*
 * Shows a dialog with no title where the user picks a MutePeriod from a radio group, then confirms
 * or cancels. newInstance stores the starting period's code in the fragment arguments, and
 * onCreate reads it back into mutePeriod. onCreateDialog checks the matching radio child and
 * updates mutePeriod on each change. The OK and cancel buttons report to the optional listener,
 * then dismiss; with no listener set, they only dismiss.
 */
package com.syrera.habar

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Window
import android.widget.TextView
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup

class MuteSettingsDialog : DialogFragment() {

    /**
     * Both methods have empty default bodies, so an implementer overrides only the one it needs.
     */
    interface OnOkButtonClickListener {
        fun onOkButtonClick(period: MutePeriod) {}
        fun onCancelButtonClick() {}
    }

    companion object {
        val MUTE_PERIOD_KEY = "mutePeriod"

        fun newInstance(mutePeriod: MutePeriod): MuteSettingsDialog {
            val fragment = MuteSettingsDialog()
            val args = Bundle()
            args.putInt(MUTE_PERIOD_KEY, mutePeriod.period)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The current selection; it stays EIGHT_HOURS when no arguments were set.
     */
    private var mutePeriod = MutePeriod.EIGHT_HOURS

    private var onOkButtonClickListener: OnOkButtonClickListener? = null

    fun setOnOkButtonClickListener(listener: OnOkButtonClickListener?) {
        onOkButtonClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key reads as 0, which from maps to EIGHT_HOURS.
            val argInt = it.getInt(MUTE_PERIOD_KEY, 0)
            mutePeriod = MutePeriod.from(argInt)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(activity)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_settings_mute)
        dialog.setCancelable(true)

        val radioGroup = dialog.findViewById(R.id.settingsMuteRadioGroup) as SettingsRadioGroup
        val okButton = dialog.findViewById(R.id.settingsMuteOkButton) as TextView
        val cancelButton = dialog.findViewById(R.id.settingsMuteCancelButton) as TextView

        (radioGroup.getChildAt(mutePeriod.period) as SettingsRadioButton).buttonIsChecked = true

        radioGroup.setOnCheckedChangeListener(
                object : SettingsRadioGroup.OnCheckedChangeListener {
                    override fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {
                        // An unrecognised checked id falls back to EIGHT_HOURS.
                        mutePeriod = when (checkedId) {
                            R.id.settingsMuteEightHours -> MutePeriod.EIGHT_HOURS
                            R.id.settingsMuteWeek -> MutePeriod.ONE_WEEK
                            R.id.settingsMuteYear -> MutePeriod.ONE_YEAR
                            else -> MutePeriod.EIGHT_HOURS
                        }
                    }
                }
        )

        // Passes the selection current at click time, then closes the dialog.
        okButton.setOnClickListener {
            onOkButtonClickListener?.onOkButtonClick(mutePeriod)
            dismiss()
        }

        cancelButton.setOnClickListener {
            onOkButtonClickListener?.onCancelButtonClick()
            dismiss()
        }

        return dialog
    }
}
