package com.syrera.habar.utils.qb

import com.syrera.habar.database.UserHelper
import com.syrera.habar.utils.constant.GcmConsts
import com.quickblox.core.helper.StringifyArrayList
import com.quickblox.messages.QBPushNotifications
import com.quickblox.messages.model.QBEnvironment
import com.quickblox.messages.model.QBEvent
import com.quickblox.messages.model.QBNotificationType
import org.json.JSONObject

/**
 * Tells the opponents of a new call by push, so a device whose app is in the background starts
 * the call screen (FcmPushListenerService reads the GCM_TYPE and message keys).
 */
object PushNotificationSender {

    fun sendPushMessage(recipients: List<Int>, callerId: Int) {
        val callerName = UserHelper.getUserModelById(callerId)?.fullName ?: callerId.toString()
        val data = JSONObject()
                .put("message", callerName)
                .put(GcmConsts.GCM_TYPE::class.java.simpleName, GcmConsts.GCM_TYPE.CALL.ordinal.toString())
        val event = QBEvent().apply {
            userIds = StringifyArrayList<Int>().apply { addAll(recipients) }
            environment = QBEnvironment.DEVELOPMENT
            notificationType = QBNotificationType.PUSH
            message = data.toString()
        }
        QBPushNotifications.createEvent(event).performAsync(null)
    }
}
