/*
 * Carries one CallType naming a call action, such as accepting or ending a call.
 */
package com.syrera.habar.chat

class CallsEvent(val type: CallType) {
    enum class CallType {
        CALL_ACCEPTED, RETURN_TO_CALL, START_AUDIO_CALL, START_VIDEO_CALL, END_CALL
    }
}
