/*
 * Callbacks that a dialog-list view implements so that its presenter can push new or updated
 * messages, a refreshed list and load errors, and can remove or clear dialogs by id.
 */
package com.syrera.habar.chat.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.database.MessageModel

interface IHabarDialogView : IView {

    fun newMessageReceived(message: MessageModel)

    fun messageUpdated(message: MessageModel)

    fun refreshDialogs(newList: ArrayList<DialogsAdapter.ChatViewModel>)

    fun loadingDialogsError(e: Throwable)

    fun removeDialogs(dialogIds: List<String>)

    fun clearDialogsMessages(dialogIds: List<String>)

    fun finishActionMode()
}
