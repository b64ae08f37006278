/*
 * Receives taps and long presses on a chat dialog row, with its position.
 */
package com.syrera.habar.chat.adapter

import com.syrera.habar.database.ChatModel

interface OnDialogListener {
    fun onClickDialog(dialog: ChatModel, position : Int)

    fun onLongClick(dialog: ChatModel, position : Int)
}
