package com.syrera.habar.database

import com.syrera.habar.HabarApp
import com.quickblox.chat.model.QBChatDialog
import java.util.concurrent.Callable

internal class SaveQbDialogsCallable(private val qbChatList: List<QBChatDialog>)
    : Callable<ArrayList<ChatModelEntity>> {

    override fun call(): ArrayList<ChatModelEntity> {
        val chatModels = ArrayList<ChatModelEntity>(qbChatList.size)
        for (qbChatDialog: QBChatDialog in qbChatList) {
            // Caches the raw dialog by id and replaces any earlier entry with the same dialogId.
            ChatHelper.qbChatDialogs[qbChatDialog.dialogId] = qbChatDialog
            val dialog = ChatHelper.toChatModel(qbChatDialog)
            // The upsert's emitted result is not inspected here.
            HabarApp.getInstance().data.upsert(dialog).subscribe()
            chatModels.add(dialog)
        }
        return chatModels
    }
}
