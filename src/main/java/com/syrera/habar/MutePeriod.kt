/*
 * Mute durations with int codes; from maps a code back to its entry.
 */
package com.syrera.habar

enum class MutePeriod (val period: Int) {
    EIGHT_HOURS(0),
    ONE_WEEK(1),
    ONE_YEAR(2);

    companion object {

        /**
         * Throws NoSuchElementException when no entry has the given code.
         */
        fun from(findValue: Int): MutePeriod = MutePeriod.values().first { it.period == findValue }
    }
}
