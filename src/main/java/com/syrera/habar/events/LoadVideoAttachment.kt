/*
 * Pairs a QuickBlox chat message with its video attachment info, read-only.
 */
package com.syrera.habar.events

import com.syrera.habar.base.models.VideoAttachment
import com.quickblox.chat.model.QBChatMessage

class LoadVideoAttachment(val message: QBChatMessage, val sysInfo: VideoAttachment)
