/*
 * Call event message listing answerIds and rejectIds plus a video flag; empty lists and false are
 * the defaults when built in Kotlin.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class CallMessage(
        @SerializedName("answer_ids")
        val answerIds: List<Int> = emptyList(),
        @SerializedName("reject_ids")
        val rejectIds: List<Int> = emptyList(),
        @SerializedName("is_video_call")
        val isVideoCall: Boolean = false
) : ChatMessageType(MessageType.CALL)
