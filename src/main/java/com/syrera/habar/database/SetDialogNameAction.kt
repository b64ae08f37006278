/*
 * Sets the name of each dialog it receives to the text given at construction, changing that dialog
 * in place.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog

import rx.functions.Action1

internal class SetDialogNameAction(private val text: String) : Action1<QBChatDialog> {
    override fun call(dialog: QBChatDialog) {
        dialog.name = text
    }

}
