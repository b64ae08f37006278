package com.syrera.habar.database

import rx.functions.Action1

/**
 * Discards the emitted chat, which may be null.
 */
internal object ReadDialogMessagesSuccessAction : Action1<ChatModelEntity> {
    override fun call(chat: ChatModelEntity?) {
    }
}
