/*
 * Keeps one process-wide slot for an incoming QuickBlox WebRTC call. The callback object takes a
 * new session only when the slot is empty and nothing is subscribed to OnNeedCallIntent. It stores
 * that session and passes the caller and call type to BackgroundService in an intent. It clears
 * the slot when that same session closes, and every other incoming session is rejected at once.
 */
package com.syrera.habar.utils.qb

import android.content.Intent
import com.syrera.habar.HabarApp
import com.syrera.habar.events.OnNeedCallIntent
import com.syrera.habar.services.BackgroundService
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacksImpl
import org.greenrobot.eventbus.EventBus

object WebRtcSessionManager {
    private val TAG = "#HABAR ${WebRtcSessionManager::class.java.simpleName}"
    /**
     * Set only by onReceiveNewSession and cleared only by onSessionClosed; while it is non-null,
     * every further incoming session is rejected.
     */
    var currentSession: QBRTCSession? = null
    /**
     * Read when a call is accepted: true adds the clear-top and clear-task flags and the
     * KEY_IS_ROOT extra to the service intent.
     */
    var isRoot = false
    val sessionManager = object : QBRTCClientSessionCallbacksImpl() {
        override fun onReceiveNewSession(session: QBRTCSession?) {
            if (currentSession == null && !EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
                currentSession = session
                val avatarList = ArrayList<Int>()
                // The caller ID goes into a one-element list, so the service receives an integer
                // list under KEY_INCOMING_CALL_ID.
                avatarList.add(session!!.callerID)

                var intent = Intent(HabarApp.getInstance(), BackgroundService::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("KEY_INCOMING_CALL", true)
                intent.putExtra("KEY_INCOMING_CALL_ID", avatarList)
                // True for a video conference and false for any other conference type.
                intent.putExtra("KEY_INCOMING_CALL_TYPE", session!!.conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)

                if (isRoot) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("KEY_IS_ROOT", isRoot)
                }

                HabarApp.getInstance().startService(intent)

            } else {
                // Busy or subscribed case: the call is rejected with an empty user-info map, and
                // the safe call skips a null session.
                session?.rejectCall(HashMap())
            }
        }

        override fun onSessionClosed(session: QBRTCSession?) {
            // Only the tracked session frees the slot; closing any other session, such as one just
            // rejected, leaves currentSession as it is.
            if (session == currentSession) {
                currentSession = null
            }
        }
    }
}
