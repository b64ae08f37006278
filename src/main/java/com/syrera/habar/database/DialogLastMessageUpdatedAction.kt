/*
 * Success handler for a dialog last-message update; the saved entity is ignored.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object DialogLastMessageUpdatedAction : Action1<ChatModelEntity?> {
    override fun call(dialogEntity: ChatModelEntity?) {}
}
