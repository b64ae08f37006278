/*
 * Pairs a chat with a mutable selection flag that starts unselected.
 */
package com.syrera.habar.base.select

import com.syrera.habar.database.ChatModel

data class SelectableChatModel(val chatModel: ChatModel,
                               var isSelected: Boolean = false)
