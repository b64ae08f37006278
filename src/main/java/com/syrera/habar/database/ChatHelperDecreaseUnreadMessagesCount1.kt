/*
 * Accepts a chat entity and performs no action on it.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object ChatHelperDecreaseUnreadMessagesCount1 : Action1<ChatModelEntity> {

    override fun call(model: ChatModelEntity?) {
    }
}
