/*
 * Holds one MessageModel as a read-only value, with no behavior.
 */
package com.syrera.habar.events

import com.syrera.habar.database.MessageModel

class MessageStatusChanged(val messageModel: MessageModel)
