/*
 * Payload kinds with numeric codes; TEXT is the only kind without its own subclass.
 */
package com.syrera.habar.base.models

enum class MessageType(val code: Int) {
    CALL(1),
    IMAGE_ATTACHMENT(2),
    VIDEO_ATTACHMENT(3),
    SOUND_ATTACHMENT(4),
    POST_CARD(5),
    TEXT(6),
    STICKER(7),
    ANSWER(8),
    LOCATION(9),
    LOCATION_RIGHT(10),
    DOCUMENT_ATTACHMENT(11)
    ;


    companion object {
        /**
         * from(9) returns LOCATION; a code outside 1–11 throws NoSuchElementException.
         */
        fun from(findValue: Int): MessageType = values().first { it.code == findValue }
    }
}
