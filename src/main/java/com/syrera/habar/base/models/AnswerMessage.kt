/*
 * Reply message that pairs the quoted earlier message with the optional reply text, tagged as
 * ANSWER.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class AnswerMessage(
        @SerializedName("first_message")
        val firstMessage: MessageForReply,
        @SerializedName("answer_text")
        val answerText: String?
) : ChatMessageType(MessageType.ANSWER)
