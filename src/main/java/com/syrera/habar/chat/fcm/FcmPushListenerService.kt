/*
 * Handles incoming Firebase push messages. A message containing "closeapp" that does not include
 * this device's ANDROID_ID shows a close-app notification and broadcasts "close-app-event"; every
 * "closeapp" message then stops here. For other messages, if the app is in the background, a
 * CALL-typed push starts CallService and any other push shows a chat notification. Finally, any
 * non-null message is rebroadcast locally as "new-push-event".
 */
package com.syrera.habar.chat.fcm

import android.content.Intent
import android.provider.Settings
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.syrera.habar.services.CallService
import com.syrera.habar.utils.ActivityLifecycle
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.constant.GcmConsts
import com.syrera.habar.utils.notifications.ChatNotificationUtils
import com.syrera.habar.utils.notifications.NotificationUtils

class FcmPushListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data
        val message:String? = data["message"]
        val gcmDataContainsType: Boolean = data.containsKey(GcmConsts.GCM_TYPE::class.java.simpleName)
        // The type key is the simple class name of GcmConsts.GCM_TYPE. Its value is parsed as an
        // enum ordinal.
        val type: Int? = data[GcmConsts.GCM_TYPE::class.java.simpleName]?.toInt()

        if (message != null && message.contains("closeapp")) {
            val id :String = Settings.Secure.getString((contentResolver), Settings.Secure.ANDROID_ID)
            // A "closeapp" message carrying this device's ID is ignored here, but it still returns
            // below.
            if (!message.contains(id)) {
                NotificationUtils.showCloseAppNotification()
                sendCloseAppBroadcastMessage()
            }
            return
        }

        val activityLifecycle: ActivityLifecycle = ActivityLifecycle.getInstance()
        // Show notifications from Firebase only in background
        if (activityLifecycle.isBackground) {
            // A push without the type key, or with any other ordinal, falls to the
            // chat-notification branch.
            if (gcmDataContainsType && type == GcmConsts.GCM_TYPE.CALL.ordinal) {
                CallService.start(this, SharedPrefsHelper.getInstance().qbUser, true)
            } else {
                if (message != null) {
                    ChatNotificationUtils.showNotificationFromPush(message)
                }
            }
        }

        if (message != null) {
            // Runs whether the app is in the foreground or background. For example, "
            // %KEY_MESSAGE_SYSTEM_INFO%=hi " trims to "%KEY_MESSAGE_SYSTEM_INFO%=hi" and is sent
            // as "hi".
            sendPushMessageBroadcast(message.trim().removePrefix("%KEY_MESSAGE_SYSTEM_INFO%="))
        }
    }

    private fun sendPushMessageBroadcast(message: String) {
        // The type extra is always MESSAGE, even when the push was CALL-typed.
        val intent: Intent = Intent("new-push-event").putExtra("message", message)
                .putExtra("type", GcmConsts.GCM_TYPE.MESSAGE.ordinal)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun sendCloseAppBroadcastMessage() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("close-app-event"))
    }

    companion object {

        const val TAG:String = "FcmPushListenerService"
    }
}
