/*
 * Reacts to focus changes on the chat input field. Gaining focus hides the attachment panel, and
 * every focus change re-registers the chat's text watcher.
 */
package com.syrera.habar.chat

import android.support.text.emoji.widget.EmojiEditText
import android.view.View

internal class ChatInputFocusListener(private val text: EmojiEditText, private val activity: ChatActivity, private val byEnter: Boolean) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            activity.hideAttachmentPanel();
        }
        // Removing before adding keeps the watcher registered at most once, however often focus
        // changes.
        text.removeTextChangedListener(activity.chat.textChangeWatcher);
        text.addTextChangedListener(activity.chat.textChangeWatcher);
    }
}
