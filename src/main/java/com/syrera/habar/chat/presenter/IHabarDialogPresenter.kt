/*
 * Declares the actions a dialog list presenter offers: reloading the list, and clearing or
 * deleting chosen chats.
 */
package com.syrera.habar.chat.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import com.syrera.habar.database.ChatModel

interface IHabarDialogPresenter : IPresenter {

    fun loadDialogs()

    fun clearDialogs(chats: List<ChatModel>)

    fun removeDialogs(chats: List<ChatModel>)
}
