package com.syrera.habar.utils.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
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
import com.quickblox.chat.model.QBDialogType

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
        // A group chat sounds as the group settings say; a private chat and a push as the message settings say.
        val group = chat != null && chat.type != QBDialogType.PRIVATE.code
        val prefs = SharedPrefsHelper.getInstance()
        val ringtone = if (group) "ringtone_group" else "ringtone_message"
        val sound = if (!prefs.get(if (group) "group_audio_enabled" else "message_audio_enabled", true)) null
                else if (prefs.has(ringtone)) Uri.parse(prefs.get<String>(ringtone))
                else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, channel(sound))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setContentTitle(title)
                .setContentText(text)
                .setNumber(ChatHelper.unreadMessageCount)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(PendingIntent.getActivity(context, CHAT_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        notificationManager.notify(CHAT_NOTIFICATION_ID, builder.build())
    }

    /** From Android 8 on the channel's sound is played, and a channel keeps the sound it was made with: one channel a sound. */
    private fun channel(sound: Uri?): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "MAIN_NOTIFICATION_CHANEL_ID"
        val id = "CHAT_" + (sound ?: "SILENT")
        notificationManager.createNotificationChannel(NotificationChannel(id, context.getString(R.string.main_notification_chanel_name),
                NotificationManager.IMPORTANCE_DEFAULT).apply { setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT) })
        return id
    }
}
