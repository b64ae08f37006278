package com.syrera.habar.utils.qb

import android.os.Handler
import android.os.Looper
import com.quickblox.chat.QBChatService
import java.util.concurrent.TimeUnit

/**
 * While a call runs, checks the chat connection once a minute and tells the listener when the
 * user is no longer logged in to the chat.
 */
object ChatPingAlarmManager {
    private val PING_INTERVAL = TimeUnit.MINUTES.toMillis(1)
    private val handler = Handler(Looper.getMainLooper())
    private var pingFailedListener: PingFailedListener? = null

    fun interface PingFailedListener {
        fun onPingFailed()
    }

    private val ping = object : Runnable {
        override fun run() {
            if (!QBChatService.getInstance().isLoggedIn) pingFailedListener?.onPingFailed()
            handler.postDelayed(this, PING_INTERVAL)
        }
    }

    fun onCreate() {
        handler.removeCallbacks(ping)
        handler.postDelayed(ping, PING_INTERVAL)
    }

    fun setPingFailedListener(listener: PingFailedListener?) {
        pingFailedListener = listener
    }

    fun onDestroy() {
        handler.removeCallbacks(ping)
        pingFailedListener = null
    }
}
