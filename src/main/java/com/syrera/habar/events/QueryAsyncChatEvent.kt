/*
 * A data class around one chat id, so equality and hashing compare ids.
 */
package com.syrera.habar.events

data class QueryAsyncChatEvent(val chatId: String)
