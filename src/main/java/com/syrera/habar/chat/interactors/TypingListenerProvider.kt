/*
 * Builds a dialog typing listener that reports remote typing through the interactor's changeEvents
 * subject: a TYPING event with italic status text, or a TYPING_STOP event with none.
 */
package com.syrera.habar.chat.interactors

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import com.syrera.habar.R
import com.syrera.habar.utils.ResourceUtils
import com.quickblox.chat.listeners.QBChatDialogTypingListener

internal class TypingListenerProvider(private val interactor: ChatInteractor) : () -> QBChatDialogTypingListener {
    override fun invoke() = object : QBChatDialogTypingListener {
        // The dialog id and user id are not put into the event, so every typist produces the same
        // text.
        override fun processUserIsTyping(dialogId: String?, userid: Int?) {
            val text = ResourceUtils.getString(R.string.UserTypingText)
            interactor.changeEvents.onNext(ChangeData(changeType = ChangeType.TYPING, extra = SpannableString(text).apply {
                // The span runs from 0 to the text length with flags 0, so the whole string is
                // italic.
                setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, 0)
            }))

        }

        // No extra text is set for the stop event.
        override fun processUserStopTyping(dialogId: String?, userId: Int?) = interactor.changeEvents.onNext(ChangeData(changeType = ChangeType.TYPING_STOP))
    }
}
