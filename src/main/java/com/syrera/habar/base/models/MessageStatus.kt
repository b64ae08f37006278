/*
 * Delivery states, each with a numeric code.
 */
package com.syrera.habar.base.models

enum class MessageStatus(val code: Int) {
    PENDING(1),
    SENDING(2),
    SENDED(3),
    RECEIVING(4),
    RECEIVED(5),
    ERROR(6)
    ;

    companion object {
        /**
         * Searches the values in order; from(3) returns SENDED, and a code outside 1–6 throws
         * NoSuchElementException.
         */
        fun from(findValue: Int): MessageStatus = MessageStatus.values().first { it.code == findValue }
    }
}
