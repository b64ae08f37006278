/*
 * After a dialog is saved, logs at verbose level and posts an UpdateDialogEvent on the default
 * EventBus so its subscribers can react; the saved model itself is not read.
 */
package com.syrera.habar.database

import android.util.Log

import com.syrera.habar.events.UpdateDialogEvent

import org.greenrobot.eventbus.EventBus

import rx.functions.Action1

internal object SaveDialogSuccessAction : Action1<ChatModel?> {
    override fun call(dialog: ChatModel?) {
        Log.v(ChatHelper.TAG, "updated group chat dialog, generating event")
        EventBus.getDefault().post(UpdateDialogEvent())
    }
}
