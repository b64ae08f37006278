/*
 * Pairs a QuickBlox chat message with its image attachment info, read-only.
 */
package com.syrera.habar.events

import com.syrera.habar.base.models.ImageAttachment
import com.quickblox.chat.model.QBChatMessage

class LoadImageAttachment(val message: QBChatMessage, val sysInfo: ImageAttachment)
