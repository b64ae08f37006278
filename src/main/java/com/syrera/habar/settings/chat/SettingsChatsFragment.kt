/*
 * Builds the chat settings screen: an Enter-key checkbox backed by KEY_CHAT_SETTINGS_ENTER, a row
 * that opens ChatWallpaperActivity, a row that swaps in SettingsChatsFontSizeFragment, and a
 * caption showing the current font size. The caption comes from the same FONT_SIZE index that the
 * font size screen saves. It is refreshed on every onStart, so it shows a change made there once
 * the user comes back. While started, the fragment also listens on the default EventBus for
 * ImageConfirmEvent and stores the event's resource id as the chat wallpaper.
 */
package com.syrera.habar.settings.chat

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.events.ImageConfirmEvent
import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.SharedPrefsHelper
import com.pixplicity.easyprefs.library.Prefs

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsChatsFragment : BaseFragment<SettingsChatsFragment.SettingsChatCallbackListener>() {
    private var selectableImagesAdapter: RecyclerView.Adapter<*>? = null

    companion object {
        fun newInstance(): SettingsChatsFragment {
            val fragment = SettingsChatsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    interface SettingsChatCallbackListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings_chats, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Subscribed only between onStart and onStop, so wallpaper confirmations posted while this
        // screen is stopped are not handled here.
        EventBus.getDefault().register(this)
        initCaption()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun initViews() {
        initCaption()
        // The checkbox defaults to checked when the preference has never been written.
        view?.findViewById<CheckBox>(R.id.settingsChatEnterSwitch)?.isChecked =
            Prefs.getBoolean("KEY_CHAT_SETTINGS_ENTER", true)
        view?.findViewById<CheckBox>(R.id.settingsChatEnterSwitch)
            ?.setOnCheckedChangeListener { buttonView, isChecked ->
                Prefs.putBoolean("KEY_CHAT_SETTINGS_ENTER", isChecked)
            }
        view!!.findViewById<RelativeLayout>(R.id.settingsChatWallpaper).setOnClickListener {
            startActivity(Intent(activity, ChatWallpaperActivity::class.java))
        }

        view!!.findViewById<RelativeLayout>(R.id.settingsChatFontSize)
            .setOnClickListener { openChatFontSize() }
    }

    /**
     * Maps the stored index to a caption: 0 is small, 1 is medium and 2 is large. Any other value
     * leaves the text unchanged, and before the view exists the lookup is null and nothing is set.
     */
    private fun initCaption() {
        val fontSize = SharedPrefsHelper.getInstance().get(NamazCalcSettings.FONT_SIZE.text, 0)
        when (fontSize) {
            0 -> {
                view?.findViewById<TextView>(R.id.settingsChatFontSizeText)
                    ?.setText(getString(R.string.ChatFontSizeSmall))
            }
            1 -> {
                view?.findViewById<TextView>(R.id.settingsChatFontSizeText)
                    ?.setText(getString(R.string.ChatFontMedium))
            }
            2 -> {
                view?.findViewById<TextView>(R.id.settingsChatFontSizeText)
                    ?.setText(getString(R.string.ChatFontSizeLarge))
            }
        }
    }

    private fun openChatFontSize() {
        if (activity != null) {
            // Replacing content_frame with addToBackStack lets Back restore this screen, whose
            // onStart then reruns initCaption.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.content_frame, SettingsChatsFontSizeFragment.newInstance())
                ?.addToBackStack(null)
                ?.commit()
        }
    }

    @Subscribe
    fun imageConfirm(confirmEvent: ImageConfirmEvent) {
        Prefs.putInt("KEY_CHAT_SETTINGS_WALLPAPER", confirmEvent.resId)
        if (selectableImagesAdapter != null) {
            selectableImagesAdapter!!.notifyDataSetChanged()
        }
    }
}
