package com.syrera.habar.utils.qb

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.support.annotation.StringRes
import com.syrera.habar.R
import com.quickblox.videochat.webrtc.QBRTCConfig
import com.quickblox.videochat.webrtc.QBRTCMediaConfig

/**
 * Call settings of the WebRTC client.
 */
object SettingsUtil {

    /** A call with one opponent sends HD video; a group call sends VGA, so several streams fit. */
    fun setSettingsStrategy(opponentIds: List<Int>, sharedPref: SharedPreferences, context: Context) {
        val single = opponentIds.size <= 1
        QBRTCMediaConfig.setVideoWidth(if (single) 1280 else 640)
        QBRTCMediaConfig.setVideoHeight(if (single) 720 else 480)
    }

    /** How long, in seconds, a dropped peer connection may take to come back (from the settings). */
    fun configRTCTimers(context: Context) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        QBRTCConfig.setDisconnectTime(getPreferenceInt(sharedPref, context,
                R.string.pref_disconnect_time_interval_key, R.string.pref_disconnect_time_interval_default_value))
    }

    /** The setting is kept as text, as preference screens store it. */
    fun getPreferenceInt(sharedPref: SharedPreferences, context: Context, @StringRes keyResId: Int, @StringRes defaultResId: Int): Int {
        val default = context.getString(defaultResId)
        return (sharedPref.getString(context.getString(keyResId), default) ?: default).toIntOrNull() ?: default.toInt()
    }
}
