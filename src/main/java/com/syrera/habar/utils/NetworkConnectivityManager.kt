package com.syrera.habar.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.syrera.habar.HabarApp
import com.syrera.habar.events.ConnectStateChanged
import org.greenrobot.eventbus.EventBus

/**
 * Answers from the active network. From first use on, each change of the connected state is
 * posted on EventBus as ConnectStateChanged.
 */
object NetworkConnectivityManager {

    private val connectivityManager =
            HabarApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var lastConnected = isConnected()

    init {
        HabarApp.getInstance().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val connected = isConnected()
                if (connected != lastConnected) {
                    lastConnected = connected
                    EventBus.getDefault().post(ConnectStateChanged(connected))
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @JvmStatic
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    @JvmStatic
    fun isConnectedToWiFi(): Boolean = isConnected() && connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI

    @JvmStatic
    fun isConnectedToMobile(): Boolean = isConnected() && connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_MOBILE
}
