package com.syrera.habar.utils.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.getNotificationManager
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.utils.SharedPrefsHelper

/**
 * One notification for new chat messages: each new message replaces it, showing the sender, the
 * text and the total unread count; it goes away when nothing is unread any more.
 */
object ChatNotificationUtils {
    private const val CHAT_NOTIFICATION_ID = 1

    private val context: Context get() = HabarApp.getInstance()

    private val notificationManager: NotificationManager get() = HabarApp.getInstance().getNotificationManager()

    fun showNotification(message: MessageModel) {
        val sender = UserHelper.getUserModelById(message.senderId ?: 0)
        show(sender?.fullName ?: sender?.login ?: context.getString(R.string.app_name), message.text.orEmpty(),
                ChatHelper.getChatById(message.chatId))
    }

    /** A push carries only its text. */
    fun showNotificationFromPush(message: String) {
        show(context.getString(R.string.app_name), message)
    }

    fun refreshUnreadMessages() {
        if (ChatHelper.unreadMessageCount == 0) notificationManager.cancel(CHAT_NOTIFICATION_ID)
    }

    /** A message of a stored chat opens that chat; a push, which names no chat, opens the chat list. */
    private fun show(title: String, text: String, chat: ChatModel? = null) {
        val intent = if (chat == null) Intent(context, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        else Intent(context, ChatActivity::class.java).putExtra(ChatActivity.KEY_DIALOG_ID, chat.chatId).putExtra(ChatActivity.KEY_CHAT, chat)
        val builder = NotificationCompat.Builder(context, "MAIN_NOTIFICATION_CHANEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(ChatHelper.unreadMessageCount)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, CHAT_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        if (SharedPrefsHelper.getInstance().get("message_audio_enabled", true)) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        notificationManager.notify(CHAT_NOTIFICATION_ID, builder.build())
    }
}
