/*
 * Singleton holding the chat screen's shared, mutable state for the whole process.
 */
package com.syrera.habar.chat

/** 简单的聊天界面运行状态
* */
object ChatState {
    var currentOpenedChatId: String? = null
    var historyWasRemoved: Boolean = false
}
