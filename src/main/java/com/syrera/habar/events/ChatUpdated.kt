/*
 * Holds one ChatModel as a read-only value, with no behavior.
 */
package com.syrera.habar.events

import com.syrera.habar.database.ChatModel

class ChatUpdated(val chatModel: ChatModel)
