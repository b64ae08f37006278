/*
 * When a chat dialog is emitted, opens the chat screen for a result. The dialog id and chat model
 * go in as intent extras, and `code` is the request code. The caller receives the result later
 * with that code.
 */
package com.syrera.habar.chat

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import com.syrera.habar.database.ChatModel
import com.quickblox.chat.model.QBChatDialog
import java.io.Serializable
import rx.functions.Action1

internal class StartForResultAction<T>(private val activity: Activity,
                                       private val dialogId: String?,
                                       private val chatModel: ChatModel?,
                                       private val fragment: Fragment? = null,
                                       private val code: Int) : Action1<QBChatDialog> {
    override fun call(t: QBChatDialog?) {
        val intent = Intent(activity, ChatActivity::class.java);
        intent.putExtra("KEY_DIALOG_ID", dialogId);
        intent.putExtra("KEY_CHAT", chatModel as Serializable)
        // Launching through the fragment delivers the result to the fragment's onActivityResult;
        // otherwise it goes to the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, code);
        } else {
            activity.startActivityForResult(intent, code);
        }
    }
}
