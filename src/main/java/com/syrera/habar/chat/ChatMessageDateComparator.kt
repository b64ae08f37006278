/*
 * Sorts message view models newest first, because the right timestamp is compared against the left
 * one.
 */
package com.syrera.habar.chat

import com.syrera.habar.chat.adapter.ChatMessageViewModel

class ChatMessageDateComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int = compareValues((right as ChatMessageViewModel).message.date.time, (left as ChatMessageViewModel).message.date.time)
}
