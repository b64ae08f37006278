/*
 * Top-level helpers that convert dp to px using the app's display density, read or seed a
 * "lastUserUpdate" preference with the current time, and encode or decode JSON with Gson. They
 * also turn a message's systemInfo JSON into a ChatMessageType and send a QuickBlox message. A
 * private dialog that is not yet joined is joined first, while a non-private dialog sends without
 * joining.
 */
package com.syrera.habar.extensions

import android.util.DisplayMetrics
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModel
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Int.asDPtoPX(): Int {
    val resources = HabarApp.getInstance().resources

    // Fails loudly rather than returning a wrong size when the application has no resources.
    val displayMetrics = resources?.displayMetrics ?: throw IllegalStateException("Can't access display metrics")
    val densityRatio = displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT

    // At 480 dpi the ratio is 3, so 4 dp gives 12 px; at 240 dpi it is 1.5, so 40 dp gives 60 px.
    return (this * densityRatio).toInt()
}

fun getLastUserUpdate(): String {
    // The first call stores the current time, formatted in the device locale, and returns it;
    // later calls return the stored string unchanged.
    val defaultUpdateDate = SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.getDefault()).format(Date())
    if (Prefs.contains("lastUserUpdate")) {
        return Prefs.getString("lastUserUpdate", defaultUpdateDate)
    } else {
        Prefs.putString("lastUserUpdate",defaultUpdateDate)

    }
    return defaultUpdateDate
}

fun Any.toJson(): String = Gson().toJson(this)

private inline fun <reified T> String.toObject(): T? = try {
    GsonBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
        .create()
        .fromJson(this, T::class.java)
} catch (e: Throwable) {
    Log.e("json -> toObject", this, e)
    null
}

/**
 * A null systemInfo or unparsable JSON both fall back to a plain TEXT type.
 */
fun MessageModel.toSysInfo(): ChatMessageType = this.systemInfo?.toObject<ChatMessageType>() ?: ChatMessageType(MessageType.TEXT)

fun QBChatDialog.sendMessageByJoin(message: QBChatMessage) {
    if (this.isPrivate) {
        if (this.isJoined) {
            this.sendMessage(message)
        } else {
            // The message is sent only after the join succeeds; if the join fails, the error is
            // logged and the message is not sent.
            ChatHelper.join(this).subscribe({
                this.sendMessage(message)
            }, { e ->
                Log.e("sendMessageByJoin", "Join failed", e)
            })
        }
    } else {
        this.sendMessageWithoutJoin(message)
    }
}
