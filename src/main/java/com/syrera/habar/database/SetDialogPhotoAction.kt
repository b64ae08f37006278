/*
 * Sets the photo of each dialog it receives to the value given at construction, changing that
 * dialog in place.
 */
package com.syrera.habar.database

import com.quickblox.chat.model.QBChatDialog

import rx.functions.Action1

internal class SetDialogPhotoAction(private val photo: String) : Action1<QBChatDialog> {
    override fun call(dialog: QBChatDialog) {
        dialog.photo = photo
    }
}
