/*
 * Success handler for a dialog update; the updated entity is ignored.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object DialogUpdatedAction : Action1<ChatModelEntity?> {
    override fun call(dialogEntity: ChatModelEntity?) {}
}
