/*
 * Koran audio settings screen: the presenter is created when the fragment is constructed, and
 * setupSettings receives the four current values. It fills the labels and checkboxes from them and
 * sets up click and check listeners. Each dialog choice or checkbox toggle goes back to the
 * presenter through its matching save method.
 */
package com.syrera.habar.settings.koran.view

import android.content.res.ColorStateList
import android.support.constraint.ConstraintLayout
import android.widget.CheckBox
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.settings.koran.presenter.ISubSettingsAudioPresenter
import com.syrera.habar.settings.koran.presenter.SubSettingsAudioPresenter
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick

class SubSettingsAudioFragment : PresenterFragment<ISubSettingsAudioPresenter>(), ISubSettingsAudioView {



    override fun getLayout(): Int = R.layout.fragment_subsettings_audio

    companion object {
        /**
         * Log tag made of the app prefix and the class's simple name.
         */
        val TAG = "#HABAR " + SubSettingsAudioFragment::class.java.simpleName

        fun newInstance(): SubSettingsAudioFragment {
            return SubSettingsAudioFragment()
        }
    }


    init {
        // Assigned in the constructor, so the presenter already exists before any lifecycle
        // callback or listener can use it.
        presenter = SubSettingsAudioPresenter(this)
    }

    override fun initViews() {

    }

    /**
     * Every lookup uses view!!, so this must run only after the fragment's view has been created,
     * or it throws. Calling it again sets all labels and listeners anew.
     */
    override fun setupSettings(repeatAyatCount: Int, onSuraEndBehaviour: Int, autoScroll: Boolean, lockScreen: Boolean) {

        // регулировка повторения аята
        view!!.findViewById<TextView>(R.id.fragment_subsettings_audio_repeat_ayat_value).setText(
                when (repeatAyatCount) {
                    // The count is also the dialog's item position: 0 maps to the first item and 4
                    // to the fifth. Any value above 4, for example 7, still shows the endless
                    // label.
                    0 -> getString(R.string.NeverText)
                    1 -> getString(R.string.HBQuranSoundRepeatOne)
                    2 -> getString(R.string.HBQuranSoundRepeatTwo)
                    3 -> getString(R.string.HBQuranSoundRepeatThree)
                    4 -> getString(R.string.HBQuranSoundRepeatEndlessly)
                    else -> getString(R.string.HBQuranSoundRepeatEndlessly)
                })



        // The dialog preselects the repeatAyatCount given to this call, and the chosen position (0
        // to 4) is saved as the new count.
        view!!.findViewById<ConstraintLayout>(R.id.fragment_subsettings_audio_repeat_ayat).onClick { v ->
            val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(resources.getColor(R.color.primary)))

            // If the fragment is not attached to an activity, no dialog is shown.
            activity?.let {
                MaterialDialog.Builder(it)
                        .title(getString(R.string.QuranReadRepeatVerse))
                        .items(listOf(
                                getString(R.string.NeverText),
                                getString(R.string.HBQuranSoundRepeatOne),
                                getString(R.string.HBQuranSoundRepeatTwo),
                                getString(R.string.HBQuranSoundRepeatThree),
                                getString(R.string.HBQuranSoundRepeatEndlessly)))
                        .itemsCallbackSingleChoice(repeatAyatCount) { dialog, itemView, which, text ->
                            presenter.saveRepeatAyat(which)
                            false
                        }
                        .choiceWidgetColor(colorStateList)
                        .negativeText(R.string.CancelTitle)
                        .onNegative { materialDialog, dialogAction -> materialDialog.dismiss() }
                        .show()
            }
        }

        view!!.findViewById<TextView>(R.id.fragment_subsettings_audio_sura_behaviour_value).setText(
                when (onSuraEndBehaviour) {
                    // Only the NEXT_SURA code shows the next-sura label; any other integer shows
                    // the no-action label.
                    SubSettingsAudioPresenter.Companion.OnSuraEndBehaviour.NEXT_SURA.i -> getString(R.string.KoranSettingsAudioSuraBehaviourNext)
                    else -> getString(R.string.koran_settings_audio_sura_behaviour_no_action)
                }
        )

        // Item positions are saved directly: the next-sura option is position 0 and no-action is
        // position 1.
        view!!.findViewById<ConstraintLayout>(R.id.fragment_subsettings_audio_sura_behaviour).onClick { v ->
            val colorStateList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(resources.getColor(R.color.primary)))

            activity?.let {
                MaterialDialog.Builder(it)
                        .title(getString(R.string.QuranReadEndSura))
                        .items(listOf(
                                getString(R.string.KoranSettingsAudioSuraBehaviourNext),
                                getString(R.string.koran_settings_audio_sura_behaviour_no_action)))
                        .itemsCallbackSingleChoice(onSuraEndBehaviour) { dialog, itemView, which, text ->
                            presenter.saveOnSuraEndBehaviour(which)
                            false
                        }
                        .choiceWidgetColor(colorStateList)
                        .negativeText(R.string.CancelTitle)
                        .onNegative { materialDialog, dialogAction -> materialDialog.dismiss() }
                        .show()
            }
        }

        // The checked state is set before this call attaches its listener, so restoring the stored
        // value is not saved back through the new listener.
        view!!.findViewById<CheckBox>(R.id.fragment_subsettings_audio_autoscroll_checkbox).isChecked = autoScroll
        view!!.findViewById<CheckBox>(R.id.fragment_subsettings_audio_autoscroll_checkbox).onCheckedChange { buttonView, isChecked ->
            presenter.saveAutoscroll(isChecked)
        }

        // Same order as autoscroll: the stored value is applied first, and only later toggles
        // reach saveLockScreen.
        view!!.findViewById<CheckBox>(R.id.fragment_subsettings_audio_lock_screen_checkbox).isChecked = lockScreen
        view!!.findViewById<CheckBox>(R.id.fragment_subsettings_audio_lock_screen_checkbox).onCheckedChange { buttonView, isChecked ->
            presenter.saveLockScreen(isChecked)
        }


    }
}
