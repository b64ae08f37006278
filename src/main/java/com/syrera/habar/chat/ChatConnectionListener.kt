/*
 * When the chat connection is restored, re-syncs the open dialog on the UI thread. A private
 * dialog reloads its history, but only once the adapter exists. A group dialog rejoins the group
 * chat. Other dialog types do nothing.
 */
package com.syrera.habar.chat

import com.syrera.habar.utils.qb.VerboseQbChatConnectionListener
import com.quickblox.chat.model.QBDialogType

class ChatConnectionListener(val activity: ChatActivity) : VerboseQbChatConnectionListener() {

    override fun reconnectionSuccessful() {
        super.reconnectionSuccessful();

        val dialogType: Int = activity.chatModel.type;
        if (dialogType == QBDialogType.PRIVATE.code) {
            activity.runOnUiThread {
                if (activity.chatAdapter != null) {
                    activity.requestLoadChatHistory();
                }
            }
        } else if (dialogType == QBDialogType.GROUP.code) {
            activity.runOnUiThread {
                activity.requestJoinGroupChat();
            }
        }
    }
}
