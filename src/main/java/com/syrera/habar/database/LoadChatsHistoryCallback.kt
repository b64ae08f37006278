package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.events.MessageEvent
import com.syrera.habar.events.QueryAsyncChatEvent
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import rx.functions.Action1

/**
 * One instance per dialog. All instances share completedDialogs, and completeCallback fires when
 * that count reaches dialogsCount, whether dialogs succeed or fail.
 */
class LoadChatsHistoryCallback(private val dialog: QBChatDialog,
                               private val customObjectRequestBuilder: QBRequestGetBuilder,
                               private val completedDialogs: Ref.IntRef,
                               private val dialogsCount: Int,
                               private val completeCallback: () -> Unit) : QBEntityCallback<ArrayList<QBChatMessage>> {

    override fun onSuccess(qbChatMessages: ArrayList<QBChatMessage>?, bundle: Bundle?) {
        //nullable Messages
        if (qbChatMessages != null) {
            ChatHelper.saveMessages(qbChatMessages).filter {
                // Posts only batches with at least one message the current user has not read.
                it.any { !it.readIds.contains(SharedPrefsHelper.getInstance().qbUserId) }
            }.subscribe(Action1 {
                EventBus.getDefault().post(MessageEvent(ChatHelper.toChatModel(dialog), it))
            }, Throwable::printStackTrace)
        }
        EventBus.getDefault().post(QueryAsyncChatEvent(dialog.dialogId))
        // Counted even when qbChatMessages is null, so an empty result still completes the batch.
        completedDialogs.element++
        if (completedDialogs.element >= dialogsCount) {
            completeCallback()
        }
    }

    override fun onError(e: QBResponseException?) {
        completedDialogs.element++
        if (completedDialogs.element >= dialogsCount) {
            completeCallback()
        }
    }
}
