/*
 * Lets the user pick the chat font size from a radio group and saves the choice in two places. An
 * index from 0 to 2 goes under NamazCalcSettings.FONT_SIZE in SharedPrefsHelper, and the matching
 * caption string resource id goes under KEY_CHAT_SETTINGS_TEXT_SIZE in Prefs. initViews first
 * checks the button at the stored index, then installs the listener that writes both values.
 */
package com.syrera.habar.settings.chat

import android.os.Bundle

import com.pixplicity.easyprefs.library.Prefs
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper

class SettingsChatsFontSizeFragment : BaseFragment<SettingsChatsFontSizeFragment>() {

    companion object {
        fun newInstance(): SettingsChatsFontSizeFragment {
            val fragment = SettingsChatsFontSizeFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_chats_font_size
    }

    override fun initViews() {

        // Defaults to 0 when nothing has been saved, which checks the group's first child.
        val fontSize = SharedPrefsHelper.getInstance().get(NamazCalcSettings.FONT_SIZE.text, 0)
        val button = view?.findViewById<SettingsRadioGroup>(R.id.settingsFontSizeRadioGroup)
        (button?.getChildAt(fontSize) as SettingsRadioButton).buttonIsChecked = true

        view?.findViewById<SettingsRadioGroup>(R.id.settingsFontSizeRadioGroup)
            ?.setOnCheckedChangeListener(object : SettingsRadioGroup.OnCheckedChangeListener {
                override fun onClicked(clickedId: Int) {
                    TODO("not implemented")
                }

                override fun onCheckedChanged(radioGroup: SettingsRadioGroup, radioButtonId: Int) {
                    // Font size is stored as the index of the checked radio button
                    var size = 0
                    // Any id other than default or large, including the small button, leaves size
                    // at 0. For example, the large button gives size 2, which is saved and also
                    // picks ChatFontSizeLarge from the list below.
                    when (radioButtonId) {
                        R.id.settings_font_size_default -> size = 1
                        R.id.settings_font_size_large -> size = 2
                    }
                    SharedPrefsHelper.getInstance().save(NamazCalcSettings.FONT_SIZE.text, size)
                    // The chat's messages read the size as its caption, under their own key (UiUtils).
                    Prefs.putInt("KEY_CHAT_SETTINGS_TEXT_SIZE", listOf(R.string.ChatFontSizeSmall, R.string.ChatFontMedium, R.string.ChatFontSizeLarge)[size])
                }
            })
    }
}
